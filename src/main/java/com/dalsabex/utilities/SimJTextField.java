package com.dalsabex.utilities;

import com.dalsabex.common.ScaleDPI;

import java.awt.Font;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

//JTextField which does the following:
//a) check for valid fields before allowing the run
//b) reformat inputs into specific formatting rules
	
	public class SimJTextField extends JTextField {


		public static int TYPE_DOUBLE = 0;
		public static int TYPE_INT = 1;
		public static int TYPE_PERCENT = 2;

		//allow or disable reformatting using these final values
		//used to allow default value setting to bypass reformatting
		public static Boolean NO_REFORMAT = false;
		/**
		 * These are Boolean objects, and parseDouble compares them with ==. That works only for
		 * autoboxed values and these constants.
		 */
		public static Boolean ALLOW_REFORMAT = true;

		private String defaultText;
		private int type;
		
		//integer limits
		private int minI, maxI;

		//double limits
		private double minD, maxD;
		
		//minimum number of fraction digits shown after reformatting
		private int minFractionDisplayDigits;
		
		//determines if this text should be loosly reformatted after the parse action
		//allows programmer to change the starting data directly with setText method
		//defaults to TRUE enabling authomatic reformatting
		//set to false to prevent mucking around with programmer input
		private Boolean allowReformat;
		private Boolean parseErrorOccurred;


		
		/**
		 * The integer field is neither reformatted nor font-scaled at construction, and its
		 * default text is stored exactly as given.
		 */
		public SimJTextField(String name, String defText, int columns, int min_i, int max_i) {
				this.setName(name);
				this.setText(defText);
				this.setColumns(columns);
				defaultText = defText;
				minI = min_i;
				maxI = max_i;
				
				type = TYPE_INT;
				minFractionDisplayDigits = 0;  //n/a for integers
				
				allowReformat = ALLOW_REFORMAT;
				
				this.parseErrorOccurred = false;
			}
		
		//double textfield constructor with reformatting enabled
		public SimJTextField(String name, String defText, int columns, double min_d, double max_d) {
			this(name, defText, columns, min_d, max_d, ALLOW_REFORMAT, 0);
		}
		
		//general double textfield constructor which allow disabling reformatting
		public SimJTextField(String name, String defText, int columns, double min_d, double max_d, Boolean inAllowReformat) {
			this(name, defText, columns, min_d, max_d, inAllowReformat, 0);
		}
		
		public SimJTextField(String name, String defText, int columns, double min_d, double max_d, 
			Boolean inAllowReformat, int minTypeDoubleFractionDisplayDigits) {
				this.setName(name);
				this.setText(defText);
				this.setColumns(columns);
				this.setFont( ScaleDPI.font( this.getFont(), 11.0f, Font.PLAIN) );
				minD = min_d;
				maxD = max_d;
				
				allowReformat = inAllowReformat;
				
				// A range of exactly [0,1] or [-1,1] makes this a percent field with one fraction
				// digit. Any other range is a plain double.
				if ((minD == 0.0)&&(maxD == 1.0) || (minD == -1.0)&&(maxD == 1.0)) {
					this.type = TYPE_PERCENT;
					minFractionDisplayDigits = 1;	//display 1 fraction digit
				}
				else {
					this.type = TYPE_DOUBLE;
					minFractionDisplayDigits = minTypeDoubleFractionDisplayDigits;
				}
				
				//force parse to reformat as needed
				parseDouble();
				// Captured after the parse above, so the default is the reformatted text.
				// Unparsable or out-of-range default text shows a dialog during construction.
				defaultText = this.getText();
		}
		
//************* basic access methods ***********************************************************************************************************

		public int getType() {
			return type;
		}	
		
		public int getMinFractionDisplayDigits() {
			return minFractionDisplayDigits;
		}	
		
		//sets number miminum number of fraction digits the reformatter will use for display
		//set to zero (DEFAULT) to use currency format for display
		//set to anything one or higher to display values using that number of digits in the format
		public void setMinFractionDisplayDigits(int i) {
			minFractionDisplayDigits = i;
		}	
		
		public Boolean getAllowReformat() {
			return allowReformat;
		}	
		
		public void setAllowReformat(Boolean _allowReformat) {
			allowReformat = _allowReformat;
		}	

		public String getDefaultText() {
			return defaultText;
		} 

		public void setNewDefaultText(String newDefault) {
			defaultText = newDefault;
			// Sets the text without parsing or reformatting it.
			this.setText(newDefault);
		} 
		
		public int getcolumns() {
			return this.getColumns();
		}

		public void setTextAndReformat(String text) {
			this.setText(text);
			parse();
		}

		public void setTextToDefault() {
			this.setText(defaultText);
		}
		
		public int getMinI() {
			return minI;
		}
		
		public int getMaxI() {
			return maxI;
		}
		
		public double getMinD() {
			return minD;
		}
		
		public double getMaxD() {
			return maxD;
		}
		
	
//************* extended access methods ***********************************************************************************************************
		//parses the field according to its type and reports whether an input error occurred
		public Boolean checkForInputErrors() {
			
			//determine type
			if (type == TYPE_INT)
				parseInt();
			else
				parseDouble();
			
			return this.parseErrorOccurred;
		}

		/**
		 * Integer fields return their value widened to double.
		 */
		public double parse() {
			if (type == TYPE_INT)
				return parseInt();
			else
				return parseDouble();
		}
		
		public Boolean getParseErrorOccurred() {
			return this.parseErrorOccurred;  
		}

		//this parser is sloppy in that it accepts trash mixed in with the valid characters
		public double parseDouble() {
			
			NumberFormat nf;
			
			double d = 0.0;
			String str = this.getText();
			
			boolean percentCharFound = false;
			this.parseErrorOccurred = false;

			//dont do anything if textfield is empty
			if (str.length() == 0) {
				// Empty text gives 0.0 with no parse error, but the range check below still
				// applies to it.
				d = 0.0;
			}
			
			else if ( (str.indexOf("%") != -1)||(this.getType() == TYPE_PERCENT)) {

				if (str.indexOf("%") != -1) {
					percentCharFound = true;
					// "12.5%" becomes "12.5 " and then, after trim, "12.5".
					str = str.replace('%', ' ');		//replace other stuff with spaces
				}
			
				str = str.trim();

				//parse 
				try {  
					d = Double.parseDouble(str);
				}
				catch (Exception e) {
					parseErrorOccurred = true;
				}
				
				//on failure, retry with decimal commas replaced by dots
				if (parseErrorOccurred) {
					parseErrorOccurred = false;
					// Double.parseDouble rejects decimal commas: "1,5" fails first and then parses
					// as 1.5.
					str = str.replace(",", ".");			//replace decimal parity commas with dots
					
					//parse again: 
					try {  
						d = Double.parseDouble(str);
					}
					catch (Exception e) {
						parseErrorOccurred = true;
					}
				}
				
			}
			
			else {
				// With zero fraction digits the field works in currency mode. "($1,234.56)" loses
				// its decimal part to become "($1,234)", is marked negative by the parentheses, is
				// stripped to "1234", and ends as "-1234".
				if (minFractionDisplayDigits == 0) {
				
					boolean amountIsNegative = false;
					//check if the amount ends in decimal places (cents) - if so, drop them..
					str = str.replaceFirst("\\" + new DecimalFormatSymbols().getDecimalSeparator() + "\\d+(\\)?)$", "$1");

					if(str.startsWith("(") && str.endsWith(")")) {
						amountIsNegative = true;
					}
				
					//remove all non-numeric (dollar signs, letters..)
					str = str.replaceAll("[^0-9-?]","");  
				
					if (amountIsNegative) {
						str = "-" + str;
					}
					
				}
				try {  
					d = Double.parseDouble(str);
				}
				catch (Exception e) {
					parseErrorOccurred = true;
				}
							
				
				//on failure, retry with decimal commas replaced by dots
				if ((parseErrorOccurred)&&(minFractionDisplayDigits != 0)) {
					parseErrorOccurred = false;
					str = str.replace(",", ".");			//replace decimal parity commas with dots
						
					//parse again: 
					try {  
						d = Double.parseDouble(str);
					}
					catch (Exception e) {
						parseErrorOccurred = true;
					}
				}
			}			
			
			//percent fields: treat values of magnitude 1 or more, or entered with a percent sign, as percentages
			if ((this.getType() == TYPE_PERCENT)&&((d >= 1)||(d <= -1)||(percentCharFound))) {
				d = d/100.0;
			}

			if (parseErrorOccurred) {
				JOptionPane.showMessageDialog(null, 
				"Unable to parse value for " + this.getName() + "\nData Entered: "+str+"\n", "Invalid User Input", JOptionPane.ERROR_MESSAGE); 
			}
			//check limits
			else if (d < this.getMinD() || d > this.getMaxD()) {
				
					//open warning message
					parseErrorOccurred = true;
					DecimalFormat df = new DecimalFormat("###,###,###,###");
					
					JOptionPane.showMessageDialog(null, 
					"Input value out of range for " + this.getName() + "\nValue Entered: "+
					str+"\nPlease enter a value between "+df.format(this.getMinD())+" and "+
					df.format(this.getMaxD())+"\n", 
					"Invalid User Input", JOptionPane.INFORMATION_MESSAGE);
			}
			else if (getAllowReformat() == ALLOW_REFORMAT){
				if ((this.getType() == TYPE_DOUBLE)&&(this.getText().length() != 0)) {	//do not reformat blank fields
				
					if (minFractionDisplayDigits == 0) {
						// In a US locale, currency mode shows 1234 as "$1,234". Otherwise at least
						// minFractionDisplayDigits digits are shown.
						nf = NumberFormat.getCurrencyInstance();
					}
					else {
						nf = NumberFormat.getInstance();
					}
					nf.setMinimumFractionDigits(minFractionDisplayDigits);
					if (!this.getText().equals(nf.format(d))) {
						this.setText(nf.format(d));
					}
				}
				else if ((this.getType() == TYPE_PERCENT)&&(this.getText().length() != 0)) {	//do not reformat blank fields
					NumberFormat pf = NumberFormat.getPercentInstance();
					pf.setMinimumFractionDigits(minFractionDisplayDigits);
					if (!this.getText().equals(pf.format(d))) {
						this.setText( pf.format(d) );
						
						//re-parse the reformatted text with reformatting disabled
						allowReformat = false;
						d = this.parseDouble();
						allowReformat = true;
					}
				}
			}
			return d;	
		}

		/**
		 * Strict parse: no trimming, grouping or signs other than '-', so "1,000" and " 5" are
		 * errors. Empty text gives 0, which is still range-checked.
		 */
		public int parseInt() {
			int i = 0;
			this.parseErrorOccurred = false;
			String str = this.getText();

			//dont do anything if textfield is empty
			if (str.length() == 0) {
				i = 0;
			}
			else {
				//parse 
				try {  
					i = Integer.parseInt(str);
				}
				catch (Exception e) {
					this.parseErrorOccurred = true;
				}
			}
			
			if (this.parseErrorOccurred) {
				JOptionPane.showMessageDialog(null, 
				"Unable to parse value for " + this.getName() + "\nData Entered: "+str+"\n", "Invalid User Input", JOptionPane.ERROR_MESSAGE); 
			}
			else if ((i < this.getMinI()) || (i > this.getMaxI())) {
				
					//open warning message
					parseErrorOccurred = true;
					JOptionPane.showMessageDialog(null, 
					"Input value out of range for " + this.getName() + "\nValue Entered: "+
					str+"\nPlease enter a value between "+Integer.toString(getMinI())+" and "+
					Integer.toString(getMaxI())+"\n", 
					"Invalid User Input", JOptionPane.ERROR_MESSAGE);
			}
			return i;	
		}

}
