package com.pelsavio.ds.prism.model;

/**
 * DS-Prism's answer to an ingest: how many events went to its stream.
 */
public class IngestResponse {
    private Stream stream;

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    public static class Stream {
        private long streamEventCount;

        public long getStreamEventCount() {
            return streamEventCount;
        }

        public void setStreamEventCount(long streamEventCount) {
            this.streamEventCount = streamEventCount;
        }
    }
}
