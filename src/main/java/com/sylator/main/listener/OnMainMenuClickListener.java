package com.sylator.main.listener;

/** The account tab's menu, carried out by the activity that hosts it. */
public interface OnMainMenuClickListener {
    void showAboutUs();

    void showPrivacyPolicy();

    void quitApp();
}
