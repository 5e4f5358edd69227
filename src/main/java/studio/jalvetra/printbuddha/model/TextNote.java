/*
 * Plain holder for one note: id, title, two phonetic readings and a senses string, all set by the
 * constructor and left public.
 */
package studio.jalvetra.printbuddha.model;

public class TextNote {
    public String title;
    public String twPhonetic;
    public String defaultPhonetic;
    public int id;
    public String senses;

    public TextNote(int id, String title, String twPhonetic, String defaultPhonetic, String senses) {
        this.id = id;
        this.title = title;
        this.twPhonetic = twPhonetic;
        this.defaultPhonetic = defaultPhonetic;
        this.senses = senses;
    }
}
