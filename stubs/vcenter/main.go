// vCenter stand-in: the vCenter simulator (vcsim) of govmomi, as Debian packages its source
// (golang-github-vmware-govmomi-dev), built offline with Debian's Go by run.sh. It serves the
// vSphere API 6.0 (vim25 SOAP) at https://<address>/sdk with the simulator's own inventory: one
// datacenter with standalone hosts, a cluster of hosts and virtual machines on each, counted by
// the flags below. Log in with any user name and password (the simulator's default).
package main

import (
	"crypto/tls"
	"flag"
	"fmt"
	"net/url"
	"os"
	"os/signal"
	"syscall"

	"github.com/vmware/govmomi/simulator"
)

func main() {
	listen := flag.String("l", "127.0.0.1:8989", "address:port to listen on")
	hosts := flag.Int("host", 1, "standalone hosts per datacenter")
	clusterHosts := flag.Int("cluster-host", 2, "hosts per cluster")
	machines := flag.Int("vm", 2, "virtual machines per host and per cluster")
	flag.Parse()

	model := simulator.VPX()
	model.Host = *hosts
	model.ClusterHost = *clusterHosts
	model.Machine = *machines
	// The manager's VMware binding speaks vSphere API 6.0 and refuses a service content with the
	// managers that 6.5 added, so the simulator plays a 6.0 vCenter (as it does itself for ovftool).
	content := &model.ServiceContent
	content.About.Version = "6.0.0"
	content.About.ApiVersion = "6.0"
	content.VStorageObjectManager = nil
	content.HostSpecManager = nil
	content.CryptoManager = nil
	content.HealthUpdateManager = nil
	content.FailoverClusterConfigurator = nil
	content.FailoverClusterManager = nil
	defer model.Remove()
	if err := model.Create(); err != nil {
		fmt.Fprintln(os.Stderr, err)
		os.Exit(1)
	}
	model.Service.Listen = &url.URL{Host: *listen}
	model.Service.TLS = new(tls.Config)
	server := model.Service.NewServer()
	fmt.Println("vCenter simulator at " + server.URL.String())

	stop := make(chan os.Signal, 1)
	signal.Notify(stop, os.Interrupt, syscall.SIGTERM)
	<-stop
	server.Close()
}
