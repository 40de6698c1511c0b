/*
 * Holds one passenger of a ride as a DBFlow row whose columns, SQL and binding come from
 * JobPassenger_Table. The two static finders build queries from that table's column properties.
 * The copy method fills an instance from a dispatch message. A caller then persists it through the
 * BaseModel methods. The embarked and disembarked times are not touched by the copy and are set
 * separately, as Date values the table stores as milliseconds.
 */
package br.com.raldazo.taxifonedriver.entity;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import br.com.raldazo.taxifonedriver.message.JobMessagePassenger;
import br.com.raldazo.taxifonedriver.util.DoubleUtil;

/**
 * A passenger of a ride, stored in the `JobPassenger` table (key qru + passengerId) through
 * JobPassenger_Table. Serializable so a screen can pass it in its arguments.
 */
public class JobPassenger extends BaseModel implements Serializable {

    /**
     * Together with passengerId this is the row key, but the copy method never sets it, so a
     * caller assigns qru itself before saving.
     */
    private String qru;
    private String passengerId;
    private String name;
    private String mobile;
    private String re;
    private String password;
    private String addressOrigin;
    private String addressOriginReference;
    /**
     * Coordinates are boxed Double so a missing value stays null; the table binds them with
     * bindDoubleOrNull, turning null into SQL NULL rather than 0.0.
     */
    private Double latitudeOrigin;
    private Double longitudeOrigin;
    private String addressDestination;
    private Double latitudeDestination;
    private Double longitudeDestination;
    /**
     * Kept as the text received from the message; nothing in this class parses it.
     */
    private String validateStartDistance;
    /**
     * Neither time comes from the message, so copying fresh message data into an existing
     * passenger keeps any embark or disembark time already recorded.
     */
    private Date embarkedAt;
    private Date disembarkedAt;

    /**
     * The passengers of the ride ordered by passengerId (as text); an empty list when none.
     */
    public static List<JobPassenger> findAllByQruOrderByPassengerId(String qru) {
        // The true argument makes the order ascending; because the column is TEXT, ids "10" and
        // "9" come back as "10" then "9".
        return SQLite.select().from(JobPassenger.class)
                .where(JobPassenger_Table.qru.eq(qru))
                .orderBy(JobPassenger_Table.passengerId, true)
                .queryList();
    }

    /**
     * The passenger, or null.
     */
    public static JobPassenger findByQruAndPassengerId(String qru, String passengerId) {
        // Both key columns are matched, so at most one row fits and querySingle yields it or null.
        return SQLite.select().from(JobPassenger.class)
                .where(JobPassenger_Table.qru.eq(qru), JobPassenger_Table.passengerId.eq(passengerId))
                .querySingle();
    }

    /**
     * Copies the passenger data received from the dispatch server. Coordinates arrive as text; a
     * value that is not a number is stored as null.
     */
    public static void copyPassengerDataFromJobMessagePassenger(JobMessagePassenger source, JobPassenger destination) {
        // Every listed field is overwritten, with null too when the message lacks it, and
        // passengerId is replaced as well, so the destination's key part follows the message.
        destination.setPassengerId(source.getPassengerId());
        destination.setName(source.getName());
        destination.setMobile(source.getMobile());
        destination.setRe(source.getRe());
        destination.setPassword(source.getPassword());
        destination.setAddressOrigin(source.getAddressOrigin());
        destination.setAddressOriginReference(source.getAddressOriginReference());
        destination.setLatitudeOrigin(DoubleUtil.toDouble(source.getLatitudeOrigin(), null));
        destination.setLongitudeOrigin(DoubleUtil.toDouble(source.getLongitudeOrigin(), null));
        destination.setAddressDestination(source.getAddressDestination());
        destination.setLatitudeDestination(DoubleUtil.toDouble(source.getLatitudeDestination(), null));
        destination.setLongitudeDestination(DoubleUtil.toDouble(source.getLongitudeDestination(), null));
        destination.setValidateStartDistance(source.getValidateStartDistance());
    }

    /**
     * True when the typed text is the passenger's password.
     */
    public boolean passwordMatch(String typed) {
        // Checking password first means a passenger with no stored password never matches, even
        // when typed is null. The comparison is exact: with "1234" stored, typing "1234 " gives
        // false.
        return password != null && password.equals(typed);
    }

    public String getQru() {
        return qru;
    }

    public void setQru(String qru) {
        this.qru = qru;
    }

    public String getPassengerId() {
        return passengerId;
    }

    public void setPassengerId(String passengerId) {
        this.passengerId = passengerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddressOrigin() {
        return addressOrigin;
    }

    public void setAddressOrigin(String addressOrigin) {
        this.addressOrigin = addressOrigin;
    }

    public String getAddressOriginReference() {
        return addressOriginReference;
    }

    public void setAddressOriginReference(String addressOriginReference) {
        this.addressOriginReference = addressOriginReference;
    }

    public Double getLatitudeOrigin() {
        return latitudeOrigin;
    }

    public void setLatitudeOrigin(Double latitudeOrigin) {
        this.latitudeOrigin = latitudeOrigin;
    }

    public Double getLongitudeOrigin() {
        return longitudeOrigin;
    }

    public void setLongitudeOrigin(Double longitudeOrigin) {
        this.longitudeOrigin = longitudeOrigin;
    }

    public String getAddressDestination() {
        return addressDestination;
    }

    public void setAddressDestination(String addressDestination) {
        this.addressDestination = addressDestination;
    }

    public Double getLatitudeDestination() {
        return latitudeDestination;
    }

    public void setLatitudeDestination(Double latitudeDestination) {
        this.latitudeDestination = latitudeDestination;
    }

    public Double getLongitudeDestination() {
        return longitudeDestination;
    }

    public void setLongitudeDestination(Double longitudeDestination) {
        this.longitudeDestination = longitudeDestination;
    }

    public String getValidateStartDistance() {
        return validateStartDistance;
    }

    public void setValidateStartDistance(String validateStartDistance) {
        this.validateStartDistance = validateStartDistance;
    }

    public Date getEmbarkedAt() {
        return embarkedAt;
    }

    public void setEmbarkedAt(Date embarkedAt) {
        this.embarkedAt = embarkedAt;
    }

    public Date getDisembarkedAt() {
        return disembarkedAt;
    }

    public void setDisembarkedAt(Date disembarkedAt) {
        this.disembarkedAt = disembarkedAt;
    }
}
