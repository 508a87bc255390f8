// Stand-in for the scanning service's SDK: one earlier text that a scan's text repeats.
package obvotra.sdk.api.models;

public class ResultRecord {
    private final String url;
    private final Integer percents;
    private final Integer numberOfCopiedWords;
    private final String embededComparison;
    private final String title;
    private final String introduction;
    private final String sourcePID;
    private final String sourceType;

    public ResultRecord(String url, Integer percents, Integer numberOfCopiedWords, String embededComparison,
                        String title, String introduction, String sourcePID, String sourceType) {
        this.url = url;
        this.percents = percents;
        this.numberOfCopiedWords = numberOfCopiedWords;
        this.embededComparison = embededComparison;
        this.title = title;
        this.introduction = introduction;
        this.sourcePID = sourcePID;
        this.sourceType = sourceType;
    }

    public String getURL() {
        return url;
    }

    public Integer getPercents() {
        return percents;
    }

    public Integer getNumberOfCopiedWords() {
        return numberOfCopiedWords;
    }

    public String getEmbededComparison() {
        return embededComparison;
    }
}
