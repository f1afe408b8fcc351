// Stand-in for NewPipe Extractor's extraction failure.
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message) { super(message); }
}
