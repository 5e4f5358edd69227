package studio.jalvetra.printbuddha.model;

import java.util.ArrayList;

public class Chapter {
    public String sutraId;
    public String contentFileName;
    public int nameStringId;
    public int contentStringId;
    public int subtitleStringId;
    public int masterId;
    public int totalVolumes;
    public boolean hasEntry = false;
    public ArrayList<Integer> openGathaSets;

    /**
     * Delegates with an empty content file name, master 0, one volume and null openGathaSets,
     * then sets contentStringId, which the main constructor leaves at 0.
     */
    public Chapter(String sutraId, int nameStringId, int subtitleStringId, int contentStringId) {
        this(sutraId, nameStringId, subtitleStringId, "", 0, 1, null);
        this.contentStringId = contentStringId;
    }

    public Chapter(String sutraId, int nameStringId, int subtitleStringId, String contentFileName) {
        this(sutraId, nameStringId, subtitleStringId, contentFileName, 0, 1, null);
    }

    /**
     * Does not set contentStringId; openGathaSets may be null.
     */
    public Chapter(String sutraId, int nameStringId, int subtitleStringId, String contentFileName, int masterId,
                   int totalVolumes, ArrayList<Integer> openGathaSets) {
        this.sutraId = sutraId;
        this.nameStringId = nameStringId;
        this.subtitleStringId = subtitleStringId;
        this.contentFileName = contentFileName;
        this.masterId = masterId;
        this.totalVolumes = totalVolumes;
        this.openGathaSets = openGathaSets;
    }
}
