/*
 * Checks the ride rules that Job, JobService and JobPassenger compute and the way those objects
 * are saved and read back. The rule tests build a Job through setters and compare the prices,
 * totals and flags it yields. The storage tests first check that a qru is absent, then save rows,
 * look them up by qru and delete them. Every price is compared with a zero delta, so each worked
 * value must come out exact in double arithmetic.
 */
package br.com.raldazo.taxifonedriver.job;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.message.JobMessagePassenger;
import br.com.raldazo.taxifonedriver.service.JobService;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules a ride rests on: payment types, stopped time, discounts, passenger authentication and
 * the ride's storage in the app's SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class JobRulesTest {

    /**
     * Milliseconds in one minute; Date values and stopped-time totals are in milliseconds, so 10 *
     * MINUTE is ten minutes.
     */
    private static final long MINUTE = 60_000L;

    /** The server on a free port keeps the app's push client off the default address. */
    @Rule
    public AppTestSupport support = new AppTestSupport();

    @Test
    public void paymentTypesIgnoreCaseAndCardNeedsActiveFlag() {
        // Codes are matched after trimming and without regard to case, so both "crd" and " CRD "
        // count as a typed card.
        assertTrue(Job.isPaymentTypeCardTyped("crd") && Job.isPaymentTypeCardTyped(" CRD "));
        assertTrue(Job.isPaymentTypeCardPre("CRP") && Job.isPaymentTypePaypal("ppl") && Job.isPaymentTypeRecebaaki("RBK")
                && Job.isPaymentTypeVoucher("vch") && Job.isPaymentTypeCoobrasMobile("CMB"));
        // A code of another type, a null code and an unknown code all give false rather than
        // throwing.
        assertFalse(Job.isPaymentTypeCardTyped("CRP") || Job.isPaymentTypeVoucher(null) || Job.isPaymentTypeRecebaaki("DIN"));

        Job job = new Job();
        // ccAtive starts unset; an unset flag does not allow a typed card payment and neither does
        // false, only an explicit true does.
        assertFalse(Job.canPayWithCardTyped(job));
        job.setCcAtive(false);
        assertFalse(Job.canPayWithCardTyped(job));
        job.setCcAtive(true);
        assertTrue(Job.canPayWithCardTyped(job));
    }

    @Test
    public void stoppedTimeIsCountedAcrossPeriodsAndPricedPerHour() {
        Job job = new Job();
        // No hourly price is set yet, so the counter is not shown.
        assertFalse(job.showStoppedTimeCounter());
        job.stoppedTimeCounterStart(new Date(0));
        job.stoppedTimeCounterStop(new Date(10 * MINUTE));
        // A ten-minute period with no price set costs 0.
        assertEquals(0, job.stoppedTimeCalculatePrice(null), 0);

        job.setStoppedTimeCounterPrice(30.0);
        assertTrue(job.showStoppedTimeCounter());
        // The price is per hour: 10 minutes at 30.00 gives 30 * 10 / 60 = 5.0.
        assertEquals(5.0, job.stoppedTimeCalculatePrice(null), 0);

        // a second period; starting again while running keeps the first start
        job.stoppedTimeCounterStart(new Date(20 * MINUTE));
        job.stoppedTimeCounterStart(new Date(25 * MINUTE));
        assertTrue(job.isStoppedTimeCounterStarted());
        // While the counter runs, the total up to a given time adds the open period: 10 closed
        // minutes plus 22 - 20 = 2 open minutes gives 12. If the start at 25 had been taken, the
        // open period would not have begun by 22 and the total would be 10.
        assertEquals(12 * MINUTE, job.getStoppedTimeTotalUntil(new Date(22 * MINUTE)));
        // A null end counts only the closed periods.
        assertEquals(10 * MINUTE, job.getStoppedTimeTotalUntil(null));
        // 12 minutes at 30.00 per hour is 6.0.
        assertEquals(6.0, job.stoppedTimeCalculatePrice(new Date(22 * MINUTE)), 0);
        job.stoppedTimeCounterStop(new Date(21 * MINUTE));
        // Stopping while the counter is not running is ignored, so the second period closes at 21,
        // not at 40.
        job.stoppedTimeCounterStop(new Date(40 * MINUTE));
        assertFalse(job.isStoppedTimeCounterStarted());
        // Once stopped, a later end adds nothing: 10 + 1 = 11 minutes.
        assertEquals(11 * MINUTE, job.getStoppedTimeTotalUntil(new Date(50 * MINUTE)));
        assertEquals(5.5, job.stoppedTimeCalculatePrice(null), 0);
    }

    @Test
    public void discountsRespectMinimumsAndAddStoppedTime() {
        Job job = new Job();
        job.setMinPriceWithDiscount(40.0);
        job.setDiscountPercent(10.0);
        job.setDiscountValue(5.0);
        assertTrue(job.hasDiscount());
        // 10 percent off 50 is 45, which is above the 40.00 minimum with discount.
        assertEquals(45.0, JobService.calculatePriceWithDiscounts(job, 50), 0);
        // 42 less 10 percent is 37.8, which is below the minimum, so the price is raised to 40.
        assertEquals(40.0, JobService.calculatePriceWithDiscounts(job, 42), 0);
        // A price already under the minimum is left as it is instead of being raised to 40.
        assertEquals(35.0, JobService.calculatePriceWithDiscounts(job, 35), 0);
        assertEquals(5.0, JobService.calculateDiscount(job, 50), 0);

        job.setDiscountPercent(null);
        // With no percent, the fixed value of 5 is taken off.
        assertEquals(45.0, JobService.calculatePriceWithDiscounts(job, 50), 0);
        assertEquals(5.0, JobService.calculateDiscount(job, 50), 0);
        job.setDiscountValue(80.0);
        job.setMinPriceWithDiscount(0.0);
        // A discount larger than the price gives 0, not a negative price.
        assertEquals(0.0, JobService.calculatePriceWithDiscounts(job, 50), 0);
        job.setDiscountValue(null);
        // With neither a percent nor a value set there is no discount, and the discount amount is
        // 0.
        assertFalse(job.hasDiscount());
        assertEquals(0.0, JobService.calculateDiscount(job, 50), 0);

        // stopped time (10 min at 30.00 per hour) is added before the discount
        job.setDiscountPercent(10.0);
        job.setMinPriceWithDiscount(40.0);
        job.setStoppedTimeCounterPrice(30.0);
        job.setStoppedTimeCounterTotal(10 * MINUTE);
        // Ten minutes at 30.00 per hour adds 5.0, so 50 + 5 = 55, and 10 percent off that is 49.5.
        assertEquals(49.5, JobService.calculatePriceTotalWithDiscounts(job, 50), 0);

        // second discount after the first, the ride's minimum last
        job.setStoppedTimeCounterTotal(0);
        job.setDiscountValue2(3.0);
        job.setMinPrice(28.0);
        // 50 less 10 percent is 45, and the second discount of 3 brings it to 42, which stays
        // above the ride minimum of 28.
        assertEquals(42.0, JobService.getMinPrice(job, 50), 0);
        // 30 is under the 40 minimum, so it stays 30, as 35 did above. The second discount makes
        // it 27, and the ride minimum raises it to 28.
        assertEquals(28.0, JobService.getMinPrice(job, 30), 0);
        job.setMinPrice(null);
        // With no ride minimum, the 27 is returned.
        assertEquals(27.0, JobService.getMinPrice(job, 30), 0);
    }

    @Test
    public void discountWithoutAMinimumWithDiscountIsPriced() {
        Job job = new Job();
        job.setDiscountPercent(10.0);
        // A null minimum with discount does not block the percent: 50 less 10 percent is 45.
        assertEquals(45.0, JobService.getMinPrice(job, 50), 0);
    }

    @Test
    public void zeroPercentReportsTheFixedDiscountThePriceTakes() {
        Job job = new Job();
        job.setMinPriceWithDiscount(0.0);
        job.setDiscountPercent(0.0);
        job.setDiscountValue(5.0);
        // A zero percent falls back to the fixed value, and calculateDiscount reports that same 5.
        assertEquals(45.0, JobService.calculatePriceWithDiscounts(job, 50), 0);
        assertEquals(5.0, JobService.calculateDiscount(job, 50), 0);
    }

    @Test
    public void passengerAuthenticationAskedOnlyWhenFlaggedAndMatchesExactly() {
        Job job = new Job();
        JobPassenger passenger = new JobPassenger();
        passenger.setRe("R1");
        passenger.setPassword("1234");
        // With both flags false nothing is asked, even though the passenger has an RE and a
        // password.
        assertFalse(JobService.askReStart(job, passenger) || JobService.askPasswordStart(job, passenger));
        job.setAskReStart(true);
        job.setAskPwdStart(true);
        assertTrue(JobService.askReStart(job, passenger) && JobService.askPasswordStart(job, passenger));
        passenger.setRe("");
        // An empty RE means the RE is not asked for, even when the flag is set.
        assertFalse(JobService.askReStart(job, passenger));

        assertTrue(passenger.passwordMatch("1234"));
        // Matching is exact: there is no trimming and no prefix match, and null never matches.
        assertFalse(passenger.passwordMatch("12345") || passenger.passwordMatch(" 1234") || passenger.passwordMatch(null));
        passenger.setPassword(null);
        // A passenger with no password is not asked for one, and a null input still does not match
        // a null password.
        assertFalse(passenger.passwordMatch(null) || JobService.askPasswordStart(job, passenger));
    }

    @Test
    public void jobIsSavedFoundUpdatedAndDeleted() {
        // Looking up a null or unknown qru gives null rather than throwing.
        assertNull(Job.findByQru(null));
        assertNull(Job.findByQru("500"));

        Job job = new Job();
        job.setQru("500");
        job.setStatus("Aceita");
        job.setCcAtive(true);
        job.setMinPrice(12.5);
        job.setAskKmStart(true);
        job.setStoppedTimeCounterStart(new Date(123456789L));
        job.setStoppedTimeCounterTotal(90_000L);
        assertTrue(job.save());

        Job stored = Job.findByQru("500");
        assertEquals("Aceita", stored.getStatus());
        assertEquals(Boolean.TRUE, stored.isCcAtive());
        assertEquals(12.5, stored.getMinPrice(), 0);
        // Flags left unset read back as false after the round trip, while the unset km reads back
        // as null.
        assertTrue(stored.isAskKmStart() && !stored.isAskKmFinish());
        assertNull(stored.getKmStart());
        assertEquals(new Date(123456789L), stored.getStoppedTimeCounterStart());
        // With a null end only the stored total is counted, even though a start time is stored as
        // well.
        assertEquals(90_000L, stored.getStoppedTimeTotalUntil(null));
        assertEquals(job.getCreatedAt(), stored.getCreatedAt());

        stored.setStatus("Iniciada");
        // ccAtive is a nullable flag: setting it back to null is stored as null, not as false.
        stored.setCcAtive(null);
        stored.setKmStart(1000.5);
        // Saving the loaded Job writes the changes that the next lookup by qru returns.
        stored.save();
        Job updated = Job.findByQru("500");
        assertEquals("Iniciada", updated.getStatus());
        assertNull(updated.isCcAtive());
        assertEquals(1000.5, updated.getKmStart(), 0);

        // delete reports success, and after it the qru is no longer found.
        assertTrue(updated.delete());
        assertNull(Job.findByQru("500"));
    }

    @Test
    public void passengersAreCopiedSavedAndFoundInIdOrder() {
        assertTrue(JobPassenger.findAllByQruOrderByPassengerId("700").isEmpty());
        // Passengers are saved in the order 2, 1, so the read below shows that results are ordered
        // by passengerId, not by insertion.
        for (String id : Arrays.asList("2", "1")) {
            JobMessagePassenger received = new JobMessagePassenger();
            received.setPassengerId(id);
            received.setName("P" + id);
            // Coordinates arrive as strings; the comma decimal "-23,5" is read as -23.5, and the
            // unreadable "x" becomes null.
            received.setLatitudeOrigin("-23,5");
            received.setLongitudeOrigin("x");
            received.setValidateStartDistance("150");
            JobPassenger passenger = new JobPassenger();
            JobPassenger.copyPassengerDataFromJobMessagePassenger(received, passenger);
            passenger.setQru("700");
            assertTrue(passenger.save());
        }
        // A row for another qru with the same passengerId, which the qru filter must leave out.
        JobPassenger other = new JobPassenger();
        other.setQru("701");
        other.setPassengerId("1");
        other.save();

        List<JobPassenger> passengers = JobPassenger.findAllByQruOrderByPassengerId("700");
        assertEquals(2, passengers.size());
        assertEquals("P1", passengers.get(0).getName());
        assertEquals("P2", passengers.get(1).getName());
        assertEquals(-23.5, passengers.get(0).getLatitudeOrigin(), 0);
        assertNull(passengers.get(0).getLongitudeOrigin());
        assertEquals("150", passengers.get(0).getValidateStartDistance());

        // saving again updates the same row (qru + passengerId)
        Date embarked = Preferences.getInstance(support.app).getServerDate();
        // The embarked time is the date Preferences reports as the server date. Only passenger 2
        // is changed, and an unknown passengerId gives null.
        JobPassenger second = JobPassenger.findByQruAndPassengerId("700", "2");
        second.setEmbarkedAt(embarked);
        second.save();
        assertEquals(2, JobPassenger.findAllByQruOrderByPassengerId("700").size());
        assertEquals(embarked, JobPassenger.findByQruAndPassengerId("700", "2").getEmbarkedAt());
        assertNull(JobPassenger.findByQruAndPassengerId("700", "1").getEmbarkedAt());
        assertNull(JobPassenger.findByQruAndPassengerId("700", "3"));

        // Deleting passenger 1 leaves only P2 under qru 700 and does not touch the row under 701.
        passengers.get(0).delete();
        assertEquals(Arrays.asList("P2"), Arrays.asList(JobPassenger.findAllByQruOrderByPassengerId("700").get(0).getName()));
        assertEquals(1, JobPassenger.findAllByQruOrderByPassengerId("701").size());
    }
}
