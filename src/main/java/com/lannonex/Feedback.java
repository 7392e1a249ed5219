package com.lannonex;

import java.util.Date;

/**
 * One customer review of the stationery, as the Feedback tab shows it.
 */
public class Feedback {
    private final int rating;
    private final String comment;
    private final Date date;
    private final String userName;

    public Feedback(int rating, String comment, Date date, String userName) {
        this.rating = rating;
        this.comment = comment;
        this.date = date;
        this.userName = userName;
    }

    public int getRating() { return rating; }
    public String getComment() { return comment; }
    public String getUserName() { return userName; }
}
