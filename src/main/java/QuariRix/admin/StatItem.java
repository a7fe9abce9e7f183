/*
 * Immutable record of one period's sent and received counts and byte sizes; Stat sets to 0 any
 * time field finer than the grouping it used, and zero-filled items stand for periods with no
 * rows.
 */
package QuariRix.admin;

public class StatItem {
    public final int year;
    public final int month;
    public final int date;
    public final int hour;
    public final int sentCnt;
    public final long sentSize;
    public final int recvCnt;
    public final long recvSize;
    
    public StatItem(int year, int month, int date, int hour, int sentCnt, long sentSize, int recvCnt, long recvSize) {
        this.year = year;
        this.month = month;
        this.date = date;
        this.hour = hour;
        this.sentCnt = sentCnt;
        this.sentSize = sentSize;
        this.recvCnt = recvCnt;
        this.recvSize = recvSize;
    }
}
