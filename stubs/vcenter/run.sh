#!/bin/sh
# Builds the vCenter stand-in (main.go) against Debian's packaged govmomi source, offline, and
# starts it with the arguments given (e.g. -l 127.0.0.1:8989 -host 1 -cluster-host 2 -vm 2).
# Needs: apt-get install golang-go golang-github-vmware-govmomi-dev
set -e
dir=$(cd "$(dirname "$0")" && pwd)
build=${TMPDIR:-/tmp}/vcenter-standin
mkdir -p "$build/src/vcenterstandin"
cp "$dir/main.go" "$build/src/vcenterstandin/"
cd "$build/src/vcenterstandin"
GOPATH="$build:/usr/share/gocode" GO111MODULE=off GOPROXY=off GOFLAGS= GOCACHE="$build/cache" \
    go build -o "$build/vcsim" .
exec "$build/vcsim" "$@"
