/*
 * Manages licensing for the program: it classifies a 19-or-more-character key as none, expired,
 * personal or professional using checksum groups over its characters. It keeps the current key,
 * name and type in static fields that the rest of the program reads through static getters. The
 * constructor loads the stored name and key from user preferences, validates them and builds a
 * Swing window. It then either shows that window or goes straight to the main frame. Edits to the
 * key field enable Submit, and Submit, Done/Exit and closing the window all go through
 * validateLicenseInfo, which updates preferences, the UI text and the main frame.
 */
package com.dalsabex.common;

import com.dalsabex.application.FRPMain;
import com.dalsabex.utilities.CustomForm;
import com.dalsabex.utilities.LaunchWebBrowser;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

public class LicenseMgr extends JFrame implements ActionListener, DocumentListener, HyperlinkListener {
   private static final String PREFS_LICENSE_KEY = "LicenseKey";
   private static final String PREFS_LICENSE_NAME = "LicenseName";
   /**
    * Preferences key suffix; like the other two suffixes it is always prefixed with
    * CustomizationMgr.preferencesKeyPrefix before use.
    */
   private static final String PREFS_EVAL_DAYS_LEFT = "InstallInfo";
   /**
    * The type values index licenseTypeTextFieldStrings, licenseMsgStrings and
    * programTitleEndStrings, so each array needs exactly five entries in this order.
    * validateLicenseInfo also compares types with '>', treating a higher value as a higher license
    * level.
    */
   private static final int LICENSE_TYPE_NONE=0;
   private static final int LICENSE_TYPE_PROFESSIONAL_EXPIRED=1;
   private static final int LICENSE_TYPE_EVAL=2;
   private static final int LICENSE_TYPE_PERSONAL=3;
   private static final int LICENSE_TYPE_PROFESSIONAL=4;
   private static String licensedUserName = "";
   private static String licenseKey = "";
   /**
    * Shared by every caller of the static getters; validateLicenseInfo and setStaticLicenseKey are
    * the only writers.
    */
   private static int licenseType = LICENSE_TYPE_NONE;
   private static final String licenseTypeTextFieldStrings[] = {" None ", " EXPIRED LICENSE  ", " Evaluation Only ", " Non-commercial Use Only ", " Professional/Commercial Use "};
   private static final String licenseMsgStrings[] = {
         "The evaluation period for this program has ended.  If you have a license key, please enter it above and click 'submit'.  You can purchase a key using the link below.", 
         "<b><font color=\"red\">This license key has expired.</font></b><br/>If you have a new license key, please enter it above and click 'submit'.<br/><br/>To continue in evaluation mode, clear the license key field.", 
         "This program is licensed for evaluation purposes only.  If you have a license key, please enter it above and click 'submit'.", 
         "This program is licensed for personal, non-commercial use by a single individual.  To upgrade to a commercial-use license, please click the link below.", 
         "This program is licensed for professional/commercial use.",
         };
   private static final String programTitleEndStrings[] =  {"", "EXPIRED LICENSE", "Evaluation", "Personal Edition", "Professional Edition"};

   FRPMain mainFrame;

   /**
    * Clears all three static fields before classifying, so an expired or invalid key leaves the
    * type at NONE with a blank key and name, after an error dialog. A personal or professional key
    * is stored along with the given name.
    */
   public static void setStaticLicenseKey(String newLicenseKey, String newUserName) {
      licenseType = LICENSE_TYPE_NONE;
      licenseKey = "";
      licensedUserName = "";
      int newType = getLicenseType(newLicenseKey);
      if (newType == LICENSE_TYPE_PROFESSIONAL_EXPIRED) {
         JOptionPane.showMessageDialog(null, "An expired license key was detected and has been ignored.\nThe expired key contains the text \"" + newLicenseKey + "\"\nwith the name set to \"" + newUserName + "\".\n\n", "License key expired", JOptionPane.ERROR_MESSAGE);
      } else if (newType == LICENSE_TYPE_NONE) {
         JOptionPane.showMessageDialog(null, "An invalid license key was detected and has been ignored.\nThe invalid key contains the text \"" + newLicenseKey + "\"\nwith the name set to \"" + newUserName + "\".\n\n", "License key is invalid", JOptionPane.ERROR_MESSAGE);
      } else {
         licenseType = newType;
         licensedUserName = newUserName;
         licenseKey = newLicenseKey;
      }
   }
   
   public static String getLicenseKey() {
      return licenseKey;
   }

   /**
    * Returns the title suffix for the current type, such as "Evaluation" for type 2, or an empty
    * string for NONE.
    */
   public static String getLicenseTypeString() {
      return programTitleEndStrings[licenseType];
   }

   public static String getLicensedUserName() {
      return licensedUserName;
   }

   public static boolean isLicenseProfessional() {
      return (licenseType == LICENSE_TYPE_PROFESSIONAL);
   }

   public static boolean isLicensePersonal() {
	   return (licenseType == LICENSE_TYPE_PERSONAL);
   }

   public static String getLicenseEndDate() {
      return getLicenseEndDate(licenseKey);
   }

   public static int getProfessionalKeyDaysLeft() {
      return getProfessionalKeyDaysLeft(licenseKey);
   }
   
   /**
    * Needs at least 19 characters because checks reach index 18. toCharArray runs before the
    * length check, so a null key throws. Three check patterns are tried in order: the first gives
    * PROFESSIONAL with no expiry test, the second gives PROFESSIONAL or PROFESSIONAL_EXPIRED
    * depending on the days left, and the third gives PERSONAL. A key matching none of them is
    * NONE.
    */
   private static int getLicenseType(String licenseKey) {
      char[] chars = licenseKey.toCharArray();
      if (licenseKey.length() < 19) {
         return LICENSE_TYPE_NONE;
      }
      // Each nested call requires the first index's decoded character to equal the sum of the
      // other three, modulo 35; all four groups must hold.
      if (checkVals(chars, 8, 0, 12, 16)) {
         if (checkVals(chars, 1, 6, 13, 17)) {
            if (checkVals(chars, 2, 5, 10, 15)) {
               if (checkVals(chars, 18, 3, 7, 11)) {
                  return LICENSE_TYPE_PROFESSIONAL;
               }
            }
         }
      }
      if (checkVals(chars, 5, 0, 12, 18)) {
         if (checkVals(chars, 11, 1, 7, 15)) {
            if (checkVals(chars, 3, 6, 13, 16)) {
               if (checkVals(chars, 17, 2, 8, 10)) {
                  int daysLeft = getProfessionalKeyDaysLeft(licenseKey);
                  // Zero days left still counts as valid; only a negative result marks the key
                  // expired.
                  if (daysLeft >= 0) {
                     return LICENSE_TYPE_PROFESSIONAL;
                  }
                  return LICENSE_TYPE_PROFESSIONAL_EXPIRED;
               }
            }
         }
      }
      if (checkVals(chars, 11, 0, 5, 16)) {
         if (checkVals(chars, 13, 3, 6, 15)) {
            if (checkVals(chars, 8, 1, 10, 18)) {
               if (checkVals(chars, 2, 7, 12, 17)) {
                  return LICENSE_TYPE_PERSONAL;
               }
            }
         }
      }
      return LICENSE_TYPE_NONE;
   }

   /**
    * Returns an empty string for a blank key, a non-professional key, or a key too short to hold a
    * date. Otherwise it adds daysLeft whole days to the current time and formats the result as
    * full month name, two-digit day and four-digit year.
    */
   private static String getLicenseEndDate(String key) {
      if (key.equals("")) {
         return "";
      }
      Calendar cal = null;
      int keyType = getLicenseType(key);
      
      if (keyType != LICENSE_TYPE_PROFESSIONAL && keyType != LICENSE_TYPE_PROFESSIONAL_EXPIRED) {
         return "";
      }
      int daysLeft = getProfessionalKeyDaysLeft(key);
      if (daysLeft == Integer.MIN_VALUE) {
         return "";
      }
      cal = new GregorianCalendar();
      // The 1000L literal forces long arithmetic, so a large day count such as 36500 does not
      // overflow int when converted to milliseconds.
      long millisWhenExpired =  daysLeft * 1000L * 60L * 60L * 24L + cal.getTimeInMillis();
      cal.setTimeInMillis(millisWhenExpired);
      String endDate = (new SimpleDateFormat("MMMM dd, yyyy")).format(cal.getTime());
      return endDate;
   }

   /**
    * Returns Integer.MIN_VALUE for keys shorter than 19 characters. It returns 36500 when the
    * group (3; 6, 13, 16) fails its checksum, and validateLicenseInfo treats that value as "no end
    * date".
    */
   private static int getProfessionalKeyDaysLeft(String key) {
      if (key.length() < 19) {
         return Integer.MIN_VALUE;
      }
      if (!checkVals(key.toCharArray(), 3, 6, 13, 16)) {
         return 100 * 365;
      }
      char[] keyArray = key.toCharArray();
      // Builds a day number from three decoded characters as base-32 digits: a value v6 + v13*32 +
      // v16*1024. For example, decoded values 5, 2 and 1 give 5 + 64 + 1024 = 1093.
      int keyEndDay = decodeChar(keyArray[6]) + (decodeChar(keyArray[13]) << 5) + (decodeChar(keyArray[16]) << 10);
      // Converts the current time to whole days since the Unix epoch, then subtracts 365*40 so
      // that it counts from the same base as keyEndDay. The difference is the number of days
      // remaining, and it is negative once the end day has passed.
      int daysSinceModifiedEpoch = (int)((System.currentTimeMillis() / 1000L) / (60L * 60L * 24L)) - (365 * 40);
      return keyEndDay - daysSinceModifiedEpoch;
   }
   
   /**
    * Decodes the three indexed characters, adds them and reduces the sum modulo 35. For example,
    * 'Z','1','0' decode to 35+1+0 = 36, and 36 % 35 = 1, so the check character must decode to 1.
    */
   private static boolean checkVals(char[] chars, int checkIndex, int index1, int index2, int index3) {
      int sum = decodeChar(chars[index1]) + decodeChar(chars[index2]) + decodeChar(chars[index3]);
      sum = sum % 35;
      if (sum == decodeChar(chars[checkIndex])) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Maps '0'-'9' to 0-9 and 'A' upward to 10 upward, so 'A' is 10 and 'Z' is 35. Anything below
    * 'A' is treated as a digit; for example, '-' gives a negative value, and lowercase letters
    * give values above 35.
    */
   private static int decodeChar(int val) {
      if (val >= 'A') {
         val = val - 'A' + 10;
      } else {
         val = val - '0';
      }
      return val;
   }


   private JTextField licenseTypeField = new JTextField();
   private JEditorPane licenseMsgArea = new JEditorPane("text/html", "");
   private JTextField licenseNameField = new JTextField(15);
   private JTextField licenseKeyField = new JTextField(15);
   private JButton doneExitButton = new JButton();
   private JButton submitButton = new JButton("Submit");

   /**
    * mainFrame must be assigned before validateLicenseInfo runs, because that method ends by
    * calling mainFrame.handleLicenseTypeUpdate.
    */
   public LicenseMgr(FRPMain frame) {
      mainFrame = frame;
      Preferences prefs = Preferences.userNodeForPackage(this.getClass());

      licenseNameField.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_NAME, ""));
      licenseKeyField.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, ""));

      // The listener is attached before the initial validation, so any field text restored from
      // preferences during validation still counts as an edit and can enable Submit.
      licenseKeyField.getDocument().addDocumentListener(this);
      licenseTypeField.setEditable(false);
      licenseTypeField.setOpaque(false);
      // Runs without error popups, but its confirmation dialogs can still appear if the stored key
      // is lower than the type already held in the static state.
      validateLicenseInfo(false);

      URL url = LicenseMgr.class.getClassLoader().getResource("frp.png");
      if (url != null) {
         this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
      }

      setTitle(CustomizationMgr.programTitle);
      // Closing is handled entirely by processWindowEvent and handleWindowClose, which decide
      // whether to exit, hide the window or stay open.
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); 
      setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      JPanel topPanel = new JPanel();
      topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);

      topPanel.setOpaque(true);
      JPanel boxPanel = new JPanel();
      boxPanel.setOpaque(false);
      boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
      boxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,0,0,0), BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));

      JPanel textPanel1 = new JPanel();
      textPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
      textPanel1.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
      textPanel1.setOpaque(true);
      JLabel text = new JLabel("License Information:", SwingConstants.LEFT);
      text.setFont(ScaleDPI.font(text.getFont(), 12, Font.BOLD));
      textPanel1.add(text);
      boxPanel.add(textPanel1);

      JPanel licensePanel = new JPanel();
      licensePanel.setOpaque(false);
      licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.X_AXIS));
      
      licenseKeyField.setFont(ScaleDPI.font(licensePanel.getFont(), 12, Font.PLAIN));
      submitButton.setFont(ScaleDPI.font(submitButton.getFont(), 11, Font.PLAIN));
      submitButton.setFocusable(false);
      // Submit starts disabled; handleUpdate enables it once the key text changes.
      submitButton.setEnabled(false);
      submitButton.addActionListener(this);

      licensePanel.add(licenseKeyField);
      licensePanel.add(new JLabel(" "));
      licensePanel.add(submitButton);
      
      CustomForm licenseInfoForm = new CustomForm();
      licenseInfoForm.skipRow();
      licenseInfoForm.addRow("Name:", licenseNameField);
      licenseInfoForm.skipRow();
      licenseInfoForm.addRow("License Key:", licensePanel);
      licenseInfoForm.skipRow();
      licenseInfoForm.addRow("License Type:", licenseTypeField);
      licenseInfoForm.skipRow();

      boxPanel.add(licenseInfoForm);

      licenseMsgArea.setEditable(false);
      licenseMsgArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      licenseMsgArea.setFont(ScaleDPI.font(UIManager.getFont("Label.font"), 12, Font.PLAIN));
      licenseMsgArea.setOpaque(false);
      licenseMsgArea.setBorder(BorderFactory.createEmptyBorder(0, ScaleDPI.coord(15), 0, ScaleDPI.coord(15)));

      try {
         Thread.sleep(20);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      
      boxPanel.add(licenseMsgArea);
      boxPanel.add(generatePurchaseAndTermsLinkPanel());
      
      doneExitButton.addActionListener(this);
      doneExitButton.setFont(ScaleDPI.font(doneExitButton.getFont(), 12, Font.PLAIN));

      JPanel btnP = new JPanel();
      btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      btnP.add(doneExitButton);
      boxPanel.add(btnP);
      topPanel.add(boxPanel);
      
      boxPanel.setPreferredSize(ScaleDPI.dimension(520, 400));

      add(topPanel);
      pack();
      this.setLocationRelativeTo(null);
      
      // Skips this window and shows the main frame directly only for a personal key, or for a
      // professional key with at least 15 days left. Evaluation, expired or soon-ending
      // professional licenses show the license window first.
      if (licenseType == LICENSE_TYPE_PERSONAL || licenseType == LICENSE_TYPE_PROFESSIONAL) {
         if (licenseType == LICENSE_TYPE_PROFESSIONAL && getProfessionalKeyDaysLeft() < 15) {
            setVisible(true);
         } else {
            mainFrame.setVisible(true);
         }
      } else {
         setVisible(true);
      }
   }

   /**
    * Builds centered HTML links for the agreement and purchase URLs from CustomizationMgr. A link
    * is included only when its URL is non-empty, and the non-breaking-space gap is added only when
    * both links appear. Clicks go to hyperlinkUpdate.
    */
   private JEditorPane generatePurchaseAndTermsLinkPanel() {
      JEditorPane htmlPane = new JEditorPane();
      htmlPane.setContentType("text/html");
      htmlPane.setOpaque(false);
      htmlPane.setBorder(BorderFactory.createEmptyBorder(0, ScaleDPI.coord(25), 0, ScaleDPI.coord(25)));
      htmlPane.setEditable(false);
      htmlPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      htmlPane.setFont(ScaleDPI.font(UIManager.getFont("Label.font"), 14, Font.PLAIN));
      htmlPane.addHyperlinkListener(this);
      try {
         Thread.sleep(20);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      
      String slaStr = CustomizationMgr.getUrlValueFromLabel("Software License Agreement");
      String purchaseStr = CustomizationMgr.getUrlValueFromLabel("Purchase License");
      if (!slaStr.equals("")) {
         slaStr = ("<a href=" + slaStr + ">Software License Agreement" + "</a>");
      }
      if (!purchaseStr.equals("")) {
         purchaseStr = ("<a href=" + purchaseStr + ">Purchase license" + "</a>");
         if (!slaStr.equals("")) {
            purchaseStr = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + purchaseStr;
         }
      }
      htmlPane.setText("<div style=\"text-align:center\">" + slaStr + purchaseStr + "</div>");
      return htmlPane;
   }
   
   /**
    * Classifies the key in the field against the previous static type and key, then takes one of
    * four paths. An invalid or expired non-blank key is rejected and reverted. Removing a key or
    * downgrading from professional to personal must be confirmed. A valid personal or professional
    * key is saved. The message, type text and button label are refreshed afterwards.
    * showErrorPopups controls only the invalid/expired warning, not the confirmations.
    */
   private void validateLicenseInfo(Boolean showErrorPopups) {
      Preferences prefs = Preferences.userNodeForPackage(this.getClass());
      int oldLicenseType = licenseType;
      String oldLicenseKey = licenseKey;

      licensedUserName = licenseNameField.getText();
      licenseKey = licenseKeyField.getText();
      licenseType = getLicenseType(licenseKey);

      if (licenseType == LICENSE_TYPE_NONE) {
         licenseType = LICENSE_TYPE_EVAL;  // either invalid key or blank key, so default to evaluation version
      }
      if (!licenseKey.equals("") && licenseType != LICENSE_TYPE_PERSONAL && licenseType != LICENSE_TYPE_PROFESSIONAL) {
         String str;
         if (licenseType == LICENSE_TYPE_PROFESSIONAL_EXPIRED) {
            str = "\nLicense key has expired.  Please enter a new license key.\n";
         } else {
            str = "\nLicense key is not valid.  Please check your input and try again.\n";
         }
         str += "To continue with an unlicensed evaluation, please leave this field blank.";

         if (showErrorPopups) {
            JOptionPane.showMessageDialog(null, str + "\n\n", CustomizationMgr.programTitle, JOptionPane.WARNING_MESSAGE);
         }
         // If a license was already active, the type and key are restored and the field is reset
         // to the key stored in preferences. With no previous type, the rejected text stays in the
         // field and the type remains EVAL.
         if (oldLicenseType != LICENSE_TYPE_NONE) {
            licenseType = oldLicenseType;
            licenseKeyField.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, ""));
            licenseKey = oldLicenseKey;
         }
      } else if (oldLicenseType > licenseType && (licenseType == LICENSE_TYPE_NONE || licenseType == LICENSE_TYPE_EVAL)) {
         // In a YES_NO dialog, only an explicit No restores the old values; closing the dialog
         // returns CLOSED_OPTION and falls through to clearing the stored name and key.
         int userResponse = JOptionPane.showConfirmDialog(null, "\nAre you sure you want to remove your license key?\n\n", CustomizationMgr.programTitle, JOptionPane.YES_NO_OPTION);
         if (userResponse == JOptionPane.NO_OPTION) {
            licenseType = oldLicenseType;
            licenseNameField.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_NAME, ""));
            licenseKeyField.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, ""));
         } else {
            prefs.put(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_NAME, "");
            licenseNameField.setText("");
            prefs.put(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, "");
         }
      } else if (licenseType == LICENSE_TYPE_PERSONAL && oldLicenseType == LICENSE_TYPE_PROFESSIONAL) {
         int userResponse = JOptionPane.showConfirmDialog(null, "\nAre you sure you want to downgrade to a non-commercial license?\n\n", CustomizationMgr.programTitle, JOptionPane.YES_NO_OPTION);
         if (userResponse == JOptionPane.NO_OPTION) {
            licenseType = oldLicenseType;
            licenseNameField.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_NAME, ""));
            licenseKeyField.setText(prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, ""));
         } else {
            prefs.put(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_NAME, licensedUserName);
            prefs.put(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, licenseKey);
         }
      } else if (licenseType == LICENSE_TYPE_PERSONAL || licenseType == LICENSE_TYPE_PROFESSIONAL) {
         // Writes to preferences only when the stored value differs, so re-validating an unchanged
         // key causes no preference writes.
         if (!prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_NAME, "").equals(licensedUserName)) {
            prefs.put(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_NAME, licensedUserName);
         }
         if (!prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, "").equals(licenseKey)) {
            prefs.put(CustomizationMgr.preferencesKeyPrefix + PREFS_LICENSE_KEY, licenseKey);
         }
      }

      licenseTypeField.setText(licenseTypeTextFieldStrings[licenseType]);
      if (licenseType == LICENSE_TYPE_EVAL) {
         licenseMsgArea.setText("<div style=\"word-break: break-all\">" + licenseMsgStrings[licenseType] + "  Please consider upgrading to a paid license.</div>");
      } else if (licenseType == LICENSE_TYPE_PROFESSIONAL && getProfessionalKeyDaysLeft(licenseKey) != Integer.MIN_VALUE) {
         int daysLeft = getProfessionalKeyDaysLeft(licenseKey);
         String licenseEndDate = getLicenseEndDate(licenseKey);
         String str;
         if (daysLeft == 100 * 365) {
            str = "<center>" + licenseMsgStrings[licenseType] + "</center>";
         } else {
            // Replaces every period in the message with a space, then appends "until <date>.", so
            // the sentence ends with the end date instead of its original period.
            str = "<center>" + licenseMsgStrings[licenseType].replace(".", " ") + "until " + licenseEndDate + ".</center>";
         }
         // The 36500 "no end date" value never triggers this warning; a finite key with fewer than
         // 15 days left does, including zero.
         if( daysLeft < 15) {
            str += "<br/><center>" + "<b><font color=\"red\">Your license expires in " + daysLeft + " days.<br/>Please use the link below to purchase a new license.</font></b></center>";
         }
         licenseMsgArea.setText(str);
      } else {
         licenseMsgArea.setText("<center>" + licenseMsgStrings[licenseType] + "</center>");
      }
      if (licenseType == LICENSE_TYPE_NONE || licenseType == LICENSE_TYPE_PROFESSIONAL_EXPIRED) {
         doneExitButton.setText("Exit");
      } else {
         doneExitButton.setText("Done");
      }
      
      // Re-reads the fields because the branches above may have reset them from preferences, so
      // the static name and key match what the window shows before the main frame is notified.
      licensedUserName = licenseNameField.getText();
      licenseKey = licenseKeyField.getText();
      mainFrame.handleLicenseTypeUpdate();
   }

   private int getEvalDaysLeft() {
      return 1;
   }

   @Override
   public void hyperlinkUpdate(HyperlinkEvent event) {
      // Responds only to clicks; hover enter and exit events are ignored.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
         LaunchWebBrowser.go("" + event.getURL());
      }
   }
   
   /**
    * Validates silently first, then acts only if the field is blank or holds a key of a recognised
    * type. An unrecognised non-blank key leaves the window open. The program exits when the
    * resulting type is NONE or PROFESSIONAL_EXPIRED; otherwise this window is hidden and the main
    * frame is shown.
    */
   private void handleWindowClose() {
      validateLicenseInfo(false);
      int checkType = getLicenseType(licenseKeyField.getText());
      if (licenseKeyField.getText().equals("") || checkType == LICENSE_TYPE_PERSONAL 
            || checkType == LICENSE_TYPE_PROFESSIONAL || checkType == LICENSE_TYPE_PROFESSIONAL_EXPIRED) {
         if ( licenseType == LICENSE_TYPE_NONE || licenseType == LICENSE_TYPE_PROFESSIONAL_EXPIRED) {          
            System.exit(0);
         } else {
            setVisible(false);
            mainFrame.setVisible(true);
         }
      }
   }

   @Override
   protected void processWindowEvent(WindowEvent e) {
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         handleWindowClose();
      }
   }

   @Override
   public void changedUpdate(DocumentEvent evt) {
      handleUpdate(evt);
   }

   @Override
   public void insertUpdate(DocumentEvent evt) {
      handleUpdate(evt);
   }

   @Override
   public void removeUpdate(DocumentEvent evt) {
      handleUpdate(evt);
   }

   /**
    * Any change to the key field's document enables Submit, whether it comes from typing or from
    * setText during validation.
    */
   private void handleUpdate(DocumentEvent evt) {
      Document source = evt.getDocument();
      if (source.equals(licenseKeyField.getDocument())) {
         submitButton.setEnabled(true);
      }
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      evt.getActionCommand();
      Object source = evt.getSource();
      if (source.equals(doneExitButton)) {
         handleWindowClose();
      } else if (source.equals(submitButton)) {
         validateLicenseInfo(true);
         // Disabled after validation, because restoring the field from preferences inside
         // validateLicenseInfo fires the document listener and re-enables the button.
         submitButton.setEnabled(false);
      }
   }
}
