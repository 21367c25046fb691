package kd.hr.hdm.common.parttime.model;

/**
 * One validation message shown to the user: a title and an optional detail text.
 */
public class ValidateContentDTO {

    private String title;

    private String content;

    public ValidateContentDTO() {
    }

    public ValidateContentDTO(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
