package br.com.raldazo.taxifonedriver.feature.taximeterdetails;

/**
 * The taximeter details screen: a passive view filled with formatted texts by its presenter.
 */
public interface TaximeterDetailsContract {

    interface View {

        void setPresenter(Presenter presenter);

        void showMessage(String message);

        void costOnStartSetText(String text);

        void totalStoppedTimeSetText(String text);

        void totalDistanceFlag1SetText(String text);

        void totalDistanceFlag2SetText(String text);

        /**
         * Null text keeps the text, null show keeps the visibility.
         */
        void grossCostShow(String text, Boolean show);

        /**
         * Null text keeps the text, null show keeps the visibility.
         */
        void discountShow(String text, Boolean show);

        void totalCostShow(String text, int textColor);

        void bandeiradaTextView(String text);

        void bandeira1TextView(String text);

        void bandeira2TextView(String text);

        void valorminimoTextView(String text);
    }

    interface Presenter {

        /**
         * Loads the current ride's taximeter values and shows them.
         */
        void start();
    }
}
