/*
 * Holds string constants used as parameter names, each constant's name pairing an action prefix
 * with the parameter it labels.
 */
package com.pelsavio.ds.events.stream.utilities;

public class KinesisProducerActionParameters {
    /**
     * The private constructor blocks instantiation, so the constants are read only through the
     * class.
     */
    private KinesisProducerActionParameters() { }
    public static final String EVENTSSENTTOKPL_AMOUNTSENT = "AmountSent";
    public static final String EVENTSENTTOKINESISSUCCESS_ATTEMPTS = "Attempts";
    public static final String EVENTSENTTOKINESISSUCCESS_TOTALTIMEQUEUED = "TotalTimeQueued";
    /**
     * These three keys share one action prefix.
     */
    public static final String KINESISUSERRECORDTRUNCATE_INITIALLENGTH = "InitialLength";
    public static final String KINESISUSERRECORDTRUNCATE_FINALLENGTH = "FinalLength";
    public static final String KINESISUSERRECORDTRUNCATE_ITERATIONS = "Iterations";
}
