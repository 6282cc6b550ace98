/*
 * Holds one row of the locations table as plain fields with getters and setters. DatabaseHelper
 * fills it when reading rows and reads it back when inserting. It has no field for the locationID
 * column, so a model read from the table does not tell which row it came from.
 */
package assist.taxiguardian.database;

//Table members
public class LocationModel {

    /**
     * Compared numerically against the period bounds in DatabaseHelper's location queries and
     * deletes.
     */
    private long locationDateTime;
    private double locationLatitude;
    private double locationLongitude;
    private int userID;
    private double locationSpeed;
    /**
     * Kept as an int rather than a boolean, matching the INTEGER column it is written to and read
     * from.
     */
    private int isGPSActive;

    public long getLocationDateTime() {
        return locationDateTime;
    }

    public void setLocationDateTime(long locationDateTime) {
        this.locationDateTime = locationDateTime;
    }

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public double getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public double getLocationSpeed() {
        return locationSpeed;
    }

    public void setLocationSpeed(double locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    public int isGPSActive() {
        return isGPSActive;
    }

    public void setGPSActive(int isGPSActive) {
        this.isGPSActive = isGPSActive;
    }
}
