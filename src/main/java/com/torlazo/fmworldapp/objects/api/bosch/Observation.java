/*
 * Holds one timestamped sample as Gson maps it from JSON: a time string, two counters, a speed,
 * lists of acceleration and rotation entries and a location. Each value is boxed or a reference,
 * so any key absent from the JSON stays null and callers must check before unboxing or iterating.
 */
package com.torlazo.fmworldapp.objects.api.bosch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Observation {

    /**
     * Kept as the raw text from the JSON. No date parsing happens here, so its format is whatever
     * the sender used.
     */
    @SerializedName("timeRecorded")
    @Expose
    private String timeRecorded;
    /**
     * Declared as Integer rather than int, so a missing "counter" key gives null instead of 0, and
     * unboxing it then throws.
     */
    @SerializedName("counter")
    @Expose
    private Integer counter;
    @SerializedName("inertialDataCounter")
    @Expose
    private Integer inertialDataCounter;
    @SerializedName("speed")
    @Expose
    private Double speed;
    /**
     * Starts as null and stays null unless the JSON has an "accelerations" array, so
     * getAccelerations() can return null rather than an empty list.
     */
    @SerializedName("accelerations")
    @Expose
    private List<Acceleration> accelerations = null;
    @SerializedName("rotations")
    @Expose
    private List<Rotation> rotations = null;
    @SerializedName("location")
    @Expose
    private Location location;

    public String getTimeRecorded() {
        return timeRecorded;
    }

    public void setTimeRecorded(String timeRecorded) {
        this.timeRecorded = timeRecorded;
    }

    public Integer getCounter() {
        return counter;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public Integer getInertialDataCounter() {
        return inertialDataCounter;
    }

    public void setInertialDataCounter(Integer inertialDataCounter) {
        this.inertialDataCounter = inertialDataCounter;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public List<Acceleration> getAccelerations() {
        return accelerations;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getAccelerations().
     */
    public void setAccelerations(List<Acceleration> accelerations) {
        this.accelerations = accelerations;
    }

    public List<Rotation> getRotations() {
        return rotations;
    }

    public void setRotations(List<Rotation> rotations) {
        this.rotations = rotations;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

}
