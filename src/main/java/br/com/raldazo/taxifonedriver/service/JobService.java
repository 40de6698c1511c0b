/*
 * Static pricing and check rules for a Job: whether the driver must ask the passenger for an RE or
 * a password at start or finish, and how the fare is discounted and given a floor.
 * calculatePriceTotalWithDiscounts adds the stopped-time charge and passes the sum to
 * calculatePriceWithDiscounts. getMinPrice calls it and then applies discountValue2 and the job's
 * minimum price. Prices are rounded to two decimals.
 */
package br.com.raldazo.taxifonedriver.service;

import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.util.LangUtil;
import br.com.raldazo.taxifonedriver.util.MathUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;

public class JobService {

    /**
     * Asks only when the job flag is set and the passenger has a non-empty value; the other three
     * checks follow the same rule.
     */
    public static boolean askReStart(Job currentJob, JobPassenger jobPassenger) {
        return currentJob.isAskReStart() && !StringUtil.isNullOrEmpty(jobPassenger.getRe());
    }

    public static boolean askPasswordStart(Job currentJob, JobPassenger jobPassenger) {
        return currentJob.isAskPwdStart() && !StringUtil.isNullOrEmpty(jobPassenger.getPassword());
    }

    public static boolean askReFinish(Job currentJob, JobPassenger jobPassenger) {
        return currentJob.isAskReFinish() && !StringUtil.isNullOrEmpty(jobPassenger.getRe());
    }

    public static boolean askPasswordFinish(Job currentJob, JobPassenger jobPassenger) {
        return currentJob.isAskPwdFinish() && !StringUtil.isNullOrEmpty(jobPassenger.getPassword());
    }

    /**
     * Prices at or below minPriceWithDiscount are only rounded. Otherwise a nonzero percent takes
     * precedence over a fixed value, and the result is raised back to the minimum. Example: 50
     * with 10% gives 45, which becomes 48 if the minimum is 48. A fixed discount larger than the
     * price first gives 0.
     */
    public static double calculatePriceWithDiscounts(Job job, double valueCalculated) {
        if (valueCalculated > LangUtil.valueOrElse(job.getMinPriceWithDiscount(), 0.0)) {
            if (LangUtil.valueOrElse(job.getDiscountPercent(),0.0) != 0) {
                valueCalculated = valueCalculated * ((100 - job.getDiscountPercent()) / 100);
            } else if (LangUtil.valueOrElse(job.getDiscountValue(), 0.0) != 0) {
                valueCalculated = valueCalculated < job.getDiscountValue() ?
                        0 :
                        valueCalculated - job.getDiscountValue();
            }
            if (valueCalculated < LangUtil.valueOrElse(job.getMinPriceWithDiscount(), 0.0)) {
                valueCalculated = job.getMinPriceWithDiscount();
            }
        }
        return MathUtil.round(valueCalculated,2);
    }

    public static double calculatePriceTotalWithDiscounts(Job job, double valueCalculated) {
        // The stopped-time charge is computed at the server date kept in Preferences and is
        // discounted together with the rest of the fare.
        return calculatePriceWithDiscounts(job,valueCalculated + job.stoppedTimeCalculatePrice(Preferences.getInstance().getServerDate()));
    }

    /**
     * Uses the same precedence as calculatePriceWithDiscounts but returns the discount amount
     * itself, unrounded and not limited by any minimum.
     */
    public static double calculateDiscount(Job job, double totalPrice) {
        double discount = 0;
        //Calcula e retorna desconto aplicado sobre o total da corrida
        if (LangUtil.valueOrElse(job.getDiscountPercent(), 0.0) != 0) {
            discount = totalPrice * (Double.valueOf(job.getDiscountPercent())/100) ;
        } else if(job.getDiscountValue() != null && job.getDiscountValue()!= 0){
            discount = job.getDiscountValue();
        }

        return  discount;
    }

    public static double getMinPrice(Job job, double mCurrentPrice) {
        double newPrice = mCurrentPrice;
        if (job.hasDiscount()) {
            newPrice = JobService.calculatePriceTotalWithDiscounts(job,newPrice);
            if (LangUtil.valueOrElse(job.getMinPriceWithDiscount(),0.0) > 0) {
                // Example with minPriceWithDiscount 48: a current price of 50 discounted to 45
                // becomes 48, while a current price of 40 stays 40 and the discounted value is
                // dropped.
                newPrice = mCurrentPrice > job.getMinPriceWithDiscount() ?
                        newPrice > job.getMinPriceWithDiscount() ?
                                newPrice :
                                job.getMinPriceWithDiscount() :
                        mCurrentPrice;
            }
        }

        // discountValue2 is subtracted after the discounted minimum, whether or not the job
        // hasDiscount.
        if (LangUtil.valueOrElse(job.getDiscountValue2(),0.0) > 0){
            newPrice = newPrice - job.getDiscountValue2() ;
        }

        // Ends by raising the price to minPrice when it is set, so the second discount can't take
        // the price below it.
        newPrice = job.getMinPrice() != null ? newPrice > job.getMinPrice() ? newPrice : job.getMinPrice() : newPrice;
        return MathUtil.round(newPrice, 2);
    }
}
