/*
 * Holds one trip record as plain mutable fields, with a getter and setter for each and no
 * validation or other logic, so the code that fills it decides what each value means and in what
 * unit. Numeric fields start at 0 and strings at null until set.
 */
package assist.taxiguardian.database;

public class TripModel {

    /**
     * Stored as a long with no unit enforced here, so every reader and writer must agree on one.
     */
    private long receivedTripDateTime;
    private String reference;
    private int tripID;
    private String tripFromAddress;
    private String tripToAddress;
    /**
     * The coordinates are floats, which near 34 degrees resolve only about 4e-6 degrees (roughly
     * 0.4 m), so a latitude such as -34.603722 is kept only to about that step.
     */
    private float tripFromlat;
    private float tripFromlng;
    private float tripTolat;
    private float tripTolng;
    private int userID;
    /**
     * A plain int with no check against any set of allowed states; any value is accepted.
     */
    private int tripStateID;
    /**
     * An int rather than a boolean, so values other than 0 and 1 pass through unchanged.
     */
    private int automaticMode;
    private String observations;

    public long getReceivedTripDateTime() {
        return receivedTripDateTime;
    }

    public void setReceivedTripDateTime(long receivedTripDateTime) {
        this.receivedTripDateTime = receivedTripDateTime;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getTripID() {
        return tripID;
    }

    public void setTripID(int tripID) {
        this.tripID = tripID;
    }

    public String getTripFromAddress() {
        return tripFromAddress;
    }

    public void setTripFromAddress(String tripFromAddress) {
        this.tripFromAddress = tripFromAddress;
    }

    public String getTripToAddress() {
        return tripToAddress;
    }

    public void setTripToAddress(String tripToAddress) {
        this.tripToAddress = tripToAddress;
    }

    public float getTripFromlat() {
        return tripFromlat;
    }

    public void setTripFromlat(float tripFromlat) {
        this.tripFromlat = tripFromlat;
    }

    public float getTripFromlng() {
        return tripFromlng;
    }

    public void setTripFromlng(float tripFromlng) {
        this.tripFromlng = tripFromlng;
    }

    public float getTripTolat() {
        return tripTolat;
    }

    public void setTripTolat(float tripTolat) {
        this.tripTolat = tripTolat;
    }

    public float getTripTolng() {
        return tripTolng;
    }

    public void setTripTolng(float tripTolng) {
        this.tripTolng = tripTolng;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getTripStateID() {
        return tripStateID;
    }

    public void setTripStateID(int tripStateID) {
        this.tripStateID = tripStateID;
    }

    public int getAutomaticMode() {
        return automaticMode;
    }

    public void setAutomaticMode(int automaticMode) {
        this.automaticMode = automaticMode;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }
}
