/*
 * Plain holder for one daily pedometer record: two ids, a start date, and step, calorie, distance
 * and move figures, each set and read back unchanged.
 */
package com.evralix.familysafe.model;

public class FSPedometerDaily {
    private String uid;
    private String fid;
    private String StartDate;
    /**
     * Every figure is stored as a String exactly as given; nothing here parses, checks or converts
     * it, so callers must handle null or non-numeric text themselves.
     */
    private String Step;
    private String Calorie;
    private String Distance;
    private String Move;


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getStep() {
        return Step;
    }

    public void setStep(String step) {
        Step = step;
    }

    public String getCalorie() {
        return Calorie;
    }

    public void setCalorie(String calorie) {
        Calorie = calorie;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public String getMove() {
        return Move;
    }

    public void setMove(String move) {
        Move = move;
    }


}
