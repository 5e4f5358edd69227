package studio.jalvetra.printbuddha.model;

/**
 * Plain holder; the constructor stores every argument unchecked, nulls included.
 */
public class TextNote {
    public String text;
    public String label;
    public String source;
    public int index;
    public String extra;

    public TextNote(int in, String te, String la, String so, String ex) {
        index = in;
        text = te;
        label = la;
        source = so;
        extra = ex;
    }
}
