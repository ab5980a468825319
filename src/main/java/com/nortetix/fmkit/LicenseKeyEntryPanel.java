package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The fields of the license key entry dialog: whom the license is registered to, the key, and a
 * line that says why a key was refused.
 */
public class LicenseKeyEntryPanel extends JPanel {
    private final JTextField registeredToField = new JTextField(30);
    private final JTextField licenseKeyField = new JTextField(30);
    private final JLabel messageLabel = new JLabel(" ");
    private Registration registration;

    public LicenseKeyEntryPanel() {
        super(new GridLayout(0, 1, 4, 4));
        add(new JLabel("Registered to:"));
        add(registeredToField);
        add(new JLabel("License key:"));
        add(licenseKeyField);
        add(messageLabel);
    }

    public void setRegistration(Registration registration, boolean showLicenseKey) {
        this.registration = registration;
        registeredToField.setText(registration.getCompanyName() == null ? "" : registration.getCompanyName());
        licenseKeyField.setText(showLicenseKey && registration.getLicenseKey() != null ? registration.getLicenseKey() : "");
    }

    /**
     * Puts the entered key into the registration when it passes the license check; otherwise the
     * registration stays as it was and the panel shows why.
     */
    public void checkLicense() throws InvalidLicenseException {
        String previousKey = registration.getLicenseKey();
        String previousName = registration.getCompanyName();
        registration.setLicenseKey(licenseKeyField.getText().trim());
        registration.setCompanyName(registeredToField.getText().trim());
        try {
            registration.checkLicense();
            messageLabel.setText(" ");
        } catch (InvalidLicenseException e) {
            registration.setLicenseKey(previousKey);
            registration.setCompanyName(previousName);
            messageLabel.setText("<html><body style='width:300px'>" + e.getMessage());
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window != null) {
                window.pack();
            }
            throw e;
        }
    }
}
