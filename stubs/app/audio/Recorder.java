// Stand-in for the recorder plugin's recorder (its running flag and recording thread).
package app.audio;

public class Recorder {
    public boolean running;
    public Thread thread;
}
