package es.alrario.clases.utils;

/*
 * Calendar class required to alrario event calendar.
 */
public class AlrarioCalendar {

    private long ID = 0;
    private String displayName = "", accountName = "", ownerName = "";

    public AlrarioCalendar(long ID, String title, String account, String owner) {
        this.ID = ID;
        this.displayName = title;
        this.accountName = account;
        this.ownerName = owner;
    }

    public Boolean isOnline() {
        // An account name containing '@', such as an email address, counts as online. Local
        // accounts without one do not.
        return this.accountName.contains("@"); //All "online" accounts have '@' character
    }

    public long getID() {
        return ID;
    }
}
