/*
 * Stand-in for android-transcoder's OutputFormatUnavailableException: a strategy cannot give an
 * output format for the input.
 */
package net.ypresto.androidtranscoder.format;

public class OutputFormatUnavailableException extends RuntimeException {

    public OutputFormatUnavailableException(String detailMessage) {
        super(detailMessage);
    }
}
