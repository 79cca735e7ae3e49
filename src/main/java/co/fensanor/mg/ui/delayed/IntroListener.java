package co.fensanor.mg.ui.delayed;

/**
 * onStart fires on a tap on the start button, and onTermsLink fires on a tap on the link text.
 */
public interface IntroListener {
    void onStart();

    void onTermsLink();
}
