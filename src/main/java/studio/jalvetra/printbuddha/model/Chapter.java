package studio.jalvetra.printbuddha.model;

import java.util.ArrayList;

public class Chapter {
    public String title;
    public String summary;
    public int startPage;
    public int indent;
    public int endPage;
    public int level;
    public int order;
    public boolean expanded = false;
    public ArrayList<Integer> pageNumbers;

    /**
     * Delegates with empty summary, level 0, order 1 and null pageNumbers, then sets indent, which
     * the main constructor leaves at 0.
     */
    public Chapter(String ti, int sta, int en, int in) {
        this(ti, sta, en, "", 0, 1, null);
        indent = in;
    }

    public Chapter(String ti, int sta, int en, String su) {
        this(ti, sta, en, su, 0, 1, null);
    }

    /**
     * Does not set indent; pageNumbers may be null.
     */
    public Chapter(String ti, int sta, int en, String su, int le, int or, ArrayList<Integer> pa) {
        title = ti;
        startPage = sta;
        endPage = en;
        summary = su;
        level = le;
        order = or;
        pageNumbers = pa;
    }
}
