package com.melrolin.v301;

/**
 * A learning management system, named by the LMS parameter: it keeps the place
 * where the learner left the file and whether the file was played to its end.
 */
public interface ImLmsInterface
{
    /** The saved location (a frame number), or anything else to start from the beginning. */
    String start(ImPlayer player);

    void checkpoint(boolean finished, String location);

    void stop();
}
