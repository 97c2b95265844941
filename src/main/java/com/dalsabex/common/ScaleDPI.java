/*
 * Holds the program-wide display scale and font scale as static state, and offers helpers that
 * multiply pixel sizes, coordinates and font sizes by them. The factors are chosen from a
 * user-entered string or from the screen or window size. Helpers called before a setup method
 * scale by the initial 1.0. suspendDisplayScaling and resumeDisplayScaling bracket code that
 * should work at unscaled size. An instance is a small frame where the user views the active scale
 * and enters an override, which is checked and stored in user preferences on close.
 */
package com.dalsabex.common;

import com.dalsabex.application.FRPMain;
import com.dalsabex.utilities.CustomForm;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.NumberFormat;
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
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

public class ScaleDPI extends JFrame implements ActionListener 
{       		
   public static final int applicationWindowWidth  = 950;
   public static final int applicationWindowHeight = 720;
   
   /**
    * The applet height is the baseline for applet scaling: a 1020-pixel-tall main window gives
    * 1020 / 680 = 1.5.
    */
   public static final int appletWindowWidth  = 900;
   public static final int appletWindowHeight = 680;   
   
   public static String resolutionString;  
       
   /**
    * Key suffix for the stored override string; every use prefixes it with
    * CustomizationMgr.preferencesKeyPrefix.
    */
   public static final String PREFS_DISPLAY_SCALE            = "DisplayScalingFactor";
   
   
   /**
    * Current factors read by every scaling helper below; they change only in the setup, suspend
    * and resume methods.
    */
   private static float displayScale = 1.0f;
   private static float fontScale = 1.0f;  
   /**
    * Values stashed by suspendDisplayScaling for resumeDisplayScaling; they hold only one level of
    * suspension.
    */
   private static float savedDisplayScale = 1.0f, savedFontScale = 1.0f;
       
   //return real float if input is valid, otherwise return 0.0
   public static float convertDisplayScaleString(String scaleString)
   {
      float f = 0;
      try {
         // Commas become dots, so "1,5" typed with a comma decimal separator parses as 1.5; a null
         // or unparsable string throws inside the try and ends up as 0.
         f = Float.parseFloat( scaleString.replace(",", ".") );
      } catch (Exception e) {
         f = 0;
      }
      
      // NaN needs its own test because every comparison with NaN is false; together with the upper
      // bound this keeps only 0.5 to 3.0 inclusive, so "4" or "Infinity" also give 0, which
      // callers treat as invalid.
      if (f < 0.5 || Float.isNaN(f)) return 0;
      else if (f > 3.0) return 0;
      return f;
   }
   
   public static void setupDisplayScaling(Dimension mainWindowSize, String displayScaleString)
   {
      resolutionString = "";
      displayScale = convertDisplayScaleString(displayScaleString);
      // A blank, invalid or out-of-range string falls back to automatic scaling; a valid one sets
      // both factors to exactly the parsed value, without the rounding used in the automatic path.
      if (displayScale == 0) {
         setupDisplayScaling(mainWindowSize);         
      }
      else {
         fontScale = displayScale;
      }
   }
   
   
   public static void setupDisplayScaling(Dimension mainWindowSize)
   {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      
      resolutionString = "Screen: " + screenSize.width + "x" + screenSize.height +
                                           "   Main window: " + mainWindowSize.width + "x" + mainWindowSize.height;
                                           
      resolutionString = "";
                                           
      // In an applet the scale follows the main window height relative to 680; otherwise it
      // follows screen height relative to 800 and never drops below 1.0, e.g. a 1080-pixel screen
      // gives 1.35 and a 768-pixel screen gives 1.0.
      if (CustomizationMgr.isApplet)
      {   
         displayScale = mainWindowSize.height / (float) appletWindowHeight;
      }
      else {
         if (screenSize.height > 800)
            displayScale = screenSize.height / 800.0f;
         else   
            displayScale = 1.0f;
      }
      
      // Example: an applet window 700 pixels tall gives 1.02941…, times 100 is 102.94, which
      // rounds to 103, so the scale becomes 1.03.
      if (displayScale != 1.0f) displayScale = Math.round(displayScale * 100.0f) / 100.0f; // round to 2 decimal places
      fontScale = displayScale;
      
   }
   
   public static void suspendDisplayScaling()
   {
      // A second call before resume would save the already-reduced 1.0 values, so suspend and
      // resume calls must pair one to one.
      savedDisplayScale = displayScale;
      savedFontScale    = fontScale;
      displayScale      = 1.0f;
      fontScale         = 1.0f;
   }
   
   public static void resumeDisplayScaling()
   {
      // Without a prior suspend this sets both factors to 1.0, the initial saved values.
      displayScale = savedDisplayScale;
      fontScale    = savedFontScale;
   }
   
   public static float getDisplayScale()
   {
      return displayScale;
   }
   
   public static float getFontScale()
   {
      return fontScale;
   }
    
   public static Dimension dimension(int _width, int _height)
   {
      int scaledWidth  = _width;
      int scaledHeight = _height;
      // Integer.MAX_VALUE passes through unmultiplied, so a "no limit" size stays unbounded; e.g.
      // at 1.5, dimension(520, 330) gives 780 x 495.
      if (_width != Integer.MAX_VALUE)
         scaledWidth  = Math.round( _width  * displayScale );
      if (_height != Integer.MAX_VALUE)
         scaledHeight = Math.round( _height * displayScale );
      return new Dimension(scaledWidth, scaledHeight);
   }
   
   public static int coord(int originalPixels)
   {
      // Rounds to the nearest pixel, e.g. coord(25) at 1.35 is 33.75, giving 34.
      return Math.round( originalPixels * displayScale );
   }
   
   public static int coord(float originalPixels)
   {
      return Math.round( originalPixels * displayScale );
   }
   
   // use default font size
   public static Font font(Font font)
   {
      // Keeps the font's own size and style, so a 12-point font at font scale 1.5 becomes 18
      // points.
      return font(font, font.getSize(), font.getStyle());
   }
   
   // use optional font size and style
   public static Font font(Font font, float size, int style)
   {
      // The size argument is in unscaled points and is multiplied by the current font scale; the
      // style is applied in a second derive that keeps the scaled size.
      return font.deriveFont(getFontScale() * size).deriveFont(style);
   }
   
   // use specified scale, font size and style
   public static Font font(float scale, Font font, float size, int style)
   {
      // Uses the given scale instead of the stored font scale, so setup and suspend calls do not
      // affect the result.
      return font.deriveFont(scale * size).deriveFont(style);
   }
   
   
      
   
   
   private JButton doneExitButton = new JButton("Done");
   /**
    * The field holds the override string exactly as stored or as typed.
    */
   private JTextField displayScaleField = new JTextField(5);
   private FRPMain mainFrame;
   
   public ScaleDPI(FRPMain _mainFrame)
   {
      mainFrame = _mainFrame;
      
      // The node comes from the main frame's class package, and handleWindowClose reads and writes
      // the same node and key; a missing key shows as an empty field.
      Preferences prefs = Preferences.userNodeForPackage(mainFrame.getClass());   
      displayScaleField.setText( prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_DISPLAY_SCALE, "") );
      
      URL url = FRPMain.class.getClassLoader().getResource("frp.png");
      if (url != null)
         this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
      
      setTitle(CustomizationMgr.programTitle + " - Display Scaling");
      
      // Closing is routed through processWindowEvent so the input is checked before the frame
      // hides.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      
      setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      
      JPanel topPanel = new JPanel();
      topPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      topPanel.setOpaque(true);
      
      // BOX PANEL
      JPanel boxPanel = new JPanel();
      boxPanel.setOpaque(false);
      boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
      boxPanel.setBorder(BorderFactory.createCompoundBorder(
                                 BorderFactory.createEmptyBorder(0,0,0,0),
                                 BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
      
      //HEADER PANEL           
      JPanel headerPanel = new JPanel();
      headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      headerPanel.setBackground(CustomizationMgr.SIM_HEADER_COLOR);
      headerPanel.setOpaque(true);
   
      JLabel headerLabel = new JLabel("Configure Display Scaling:", JLabel.LEFT);      
      headerLabel.setFont(font(headerLabel.getFont(),12,Font.BOLD));
      headerPanel.add(headerLabel);
      boxPanel.add(headerPanel);
      
      //INFO MESSAGE
      NumberFormat nf = NumberFormat.getInstance();
      // One fraction digit makes the bounds read as 1.0 and 3.0 rather than 1 and 3, in the user's
      // locale format.
      nf.setMinimumFractionDigits(1);
      String scalingMsgText =    "Display scaling can be used to increase the size of program " +
                                 "windows and fonts for improved readability on high resolution displays. " +
                                 " <br><br>" + 
                                 "By default, the scale is set automatically based on the display resolution. " +
                                 " To override this behavior, enter a value below between " +
                                 nf.format(1.0) + " and " + nf.format(3.0) + ". " +
                                 " To restore the default behavior, leave this field blank.";
                       
      JEditorPane scalingMsgArea = new JEditorPane("text/html",scalingMsgText);      
      scalingMsgArea.setEditable(false);
      
      // Makes the HTML pane render with the font set on the component instead of its stylesheet
      // default, so the scaled label font applies.
      scalingMsgArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      scalingMsgArea.setFont(font( UIManager.getFont("Label.font"), 12, Font.PLAIN ));
      scalingMsgArea.setOpaque(false);
      scalingMsgArea.setBorder(BorderFactory.createEmptyBorder(coord(25),coord(20),coord(10),coord(20)));
      
      try {
         Thread.sleep(20);        
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
            
      boxPanel.add(scalingMsgArea);
      
      //FORM
      displayScaleField.setFont(font(displayScaleField.getFont(),12,Font.PLAIN));          
      CustomForm displayScaleForm = new CustomForm();
      displayScaleForm.skipRow();
      // Two digits here: an active scale of 1.35 shows as 1.35, and 1.0 shows as 1.00.
      nf.setMinimumFractionDigits(2);      
      String currentScaleStr = nf.format(getDisplayScale());
      // The tag reports whether an override string is stored, read once when the frame is built;
      // an empty stored string counts as automatic.
      if (prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_DISPLAY_SCALE, "").equals(""))
         currentScaleStr += " (automatic)";
      else 
         currentScaleStr += " (manually set)";         
      displayScaleForm.addRow("Currently active display scale:", currentScaleStr);
      displayScaleForm.skipRow();
      displayScaleForm.addRow("Manually set display scale:", displayScaleField);      
      displayScaleForm.skipRow();
      boxPanel.add(displayScaleForm);            
      
      // FOOTER PANEL
      JPanel footerPanel = new JPanel();
      footerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      footerPanel.setBorder(BorderFactory.createEmptyBorder(coord(10),coord(20),coord(10),coord(20)));
      footerPanel.setOpaque(false);
      JLabel noteLabel = new JLabel("Note: Changes do not take effect until the program is restarted.", JLabel.LEFT);      
      noteLabel.setFont(font(noteLabel.getFont(),12,Font.PLAIN));
      footerPanel.add(noteLabel);
      boxPanel.add(footerPanel);      
      
      // BUTTON PANEL
      doneExitButton.addActionListener(this);
      doneExitButton.setFont(font(doneExitButton.getFont(),12,Font.PLAIN));           
      
      JPanel btnP = new JPanel();        
      btnP.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
      btnP.add(doneExitButton);                
      
      boxPanel.add(btnP); 
         
      // ADD TO TOP PANEL
      topPanel.add(boxPanel);
        
      // Sizing in scaled units lets the box grow with the display scale, e.g. 780 x 495 at 1.5.
      boxPanel.setPreferredSize(dimension(520, 330));
      
      add(topPanel);
      pack();                  
      setLocationRelativeTo(null);
      // Built hidden; showing it is left to the caller.
      setVisible(false);
   }   
   
   
   private void handleWindowClose()
   {       
      Preferences prefs = Preferences.userNodeForPackage(mainFrame.getClass());               
      String origScaleStr = prefs.get(CustomizationMgr.preferencesKeyPrefix + PREFS_DISPLAY_SCALE, "");        
      String newScaleStr  = displayScaleField.getText();
      newScaleStr = newScaleStr.trim();
                  
      // Blank input removes any stored key. Valid input is stored as typed, comma included, and is
      // converted again whenever it is parsed. Invalid input keeps the frame open and shows an
      // error.
      if (newScaleStr.equals("")) // empty
      {
         if (!origScaleStr.equals(""))
            prefs.remove(CustomizationMgr.preferencesKeyPrefix + PREFS_DISPLAY_SCALE);
         setVisible(false);
      }
      else if (convertDisplayScaleString(newScaleStr) != 0) // valid input
      {
         prefs.put(CustomizationMgr.preferencesKeyPrefix + PREFS_DISPLAY_SCALE, newScaleStr);
         setVisible(false);
      }
      else { // invalid input
         JOptionPane.showMessageDialog(null,  
                        "Error processing user display scale input.\nPlease enter a number between 0.5 and 3.0 or leave\nthe input blank for automatic display scaling.\n", 
                        "Invalid User Input", JOptionPane.ERROR_MESSAGE);         
      } 
   }
   
   @Override
   protected void processWindowEvent(WindowEvent e)
   {
      // Only a close request is handled and super is not called, so other window events reach no
      // WindowListener, and the frame is only hidden, never disposed, on valid input.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         handleWindowClose();
      }
   }
   
   @Override
   public void actionPerformed(ActionEvent evt)
   {
      Object source = evt.getSource();
      
      // The Done button is the only registered source and behaves exactly like closing the window.
      if (source.equals(doneExitButton))
         handleWindowClose();    
   }
   
   
   
}
