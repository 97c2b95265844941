package com.dalsabex.common;

import com.dalsabex.utilities.MD5Checksum;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class CustomizationMgr
{
	/**
	 * Becomes true only when frp.ini overrides programTitle; the title, license, disclaimer and
	 * banner choices all branch on it.
	 */
	private static boolean isPrivateLabel = false;
	/**
	 * Result of checkForJarIntegrityError stored by processIniFile; when true, frp.ini is never
	 * read.
	 */
	private static boolean jarIntegrityCheckError = false;
	/**
	 * Set by the caller. In applet mode a private label counts as commercial whatever
	 * useLicenseKeys says, and processAppletURLParams does nothing unless this is true.
	 */
	public static boolean isApplet = false;
	
	public static String programTitle = "Flexible Retirement Planner"; // default program title
	public static String fileExtDescription = "FRP File";
	public static String fileExtension = ".frp";
	public static String preferencesKeyPrefix = ""; //default

	/**
	 * Overridden by the useLicenseKeys String tag; false drops the license suffix from the title
	 * and lets a private label count as commercial.
	 */
	private static boolean useLicenseKeys = true;
	
	public static boolean includeVersionHistoryInHelp = true;
	
	public static String supportEmailAddress = "info@vendor-site.example";

	/**
	 * Each color below is replaced by a Color tag whose valueName matches the field name exactly.
	 */
	public static Color SIM_HEADER_COLOR = new Color(171, 194, 211); // blue-ish gray
	public static Color SIM_BACKGROUND_COLOR = new Color (217, 227, 232); // also blue-ish but lighter
	public static Color SIM_GRAPH_COLOR = new Color(171, 194, 211); // blue-ish gray
	
	public static Color RESULTS_GRAPH_TAX_DEFERRED_BAR_COLOR = new Color(169,34,172);
	public static Color RESULTS_GRAPH_TAX_FREE_BAR_COLOR = new Color(63,154,124);
	public static Color RESULTS_GRAPH_TAXABLE_BAR_COLOR = new Color(69,91,194);

	private void miscOtherColorsForReferenceOnly()
	{
	}

	/**
	 * Must be called once at startup before any other member is read. It fills the static fields
	 * from frp.ini and always leaves urlItemList non-empty.
	 */
	public static void processIniFile(ClassLoader cl)
	{

		ArrayList<XMLTag> tagList = new ArrayList<XMLTag>();
		String error = null;
				
		// On a checksum mismatch no tags are loaded, so every setting keeps its default and the
		// built-in links are used.
		jarIntegrityCheckError = checkForJarIntegrityError(cl);

		if (!jarIntegrityCheckError)
		{
			// The build date is the key file's second line, or the fallback error text if the key
			// file cannot be read.
			VersionHistory.buildDate = readKeyFileString(cl,"keyfile",2);
			
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(cl.getResourceAsStream("frp.ini")));

				String nextLine=null;
				XMLTag tag;
	
				while (true)
				{
					nextLine = br.readLine();
					
					// A line that does not parse as a tag is accepted only if it is empty or
					// starts with '/'; anything else ends the read with an error.
					tag = new XMLTag(nextLine);
					if (tag.type != XMLTag.TAG_TYPE_INVALID)
					{
						tagList.add(tag);
					}
					else
					{
						// Ensure comments are in the right format (either blank line, or start-line-comment //
						if (nextLine.equals("") || nextLine.charAt(0) == '/')
						{
							// valid comment line
						}
						else
						{
							error = "Invalid tag encountered.\n" + nextLine;
						}
					}
	
	
					// Reading stops at the closing FRPCustomization tag, so lines after it are
					// ignored.
					if (tag.tagName.equals("FRPCustomization") && tag.type == XMLTag.TAG_TYPE_END)
					{
						break; // the FRPCustomization end tag ends the read
					}
					if (error != null)
					{
						break; // error reading file
					}
				}
				br.close();
			}
			catch (Exception e2)
			{
				// Any exception, including the NullPointerException from InputStreamReader when
				// the resource is absent, replaces any earlier message with this one.
				error = "Error accessing frp.ini file during initialization.";
			}
		}
	
		// process the ini file customization results
		XMLTag[] tagArray = tagList.toArray(new XMLTag[tagList.size()]);
	
		XMLTag tag;
		// Index 0 is assumed to be the opening FRPCustomization tag, which is why it is skipped.
		int tagIndex = 1; // skip the <FRPCustomization> tag at the top
		while (tagIndex < tagArray.length && error == null)
		{
			tag = tagArray[tagIndex++];
			// Only value tags are dispatched, and unknown tag names are skipped silently. String,
			// Color and OutputOption report unknown value names, while InputForm ignores them.
			if (tag.type == XMLTag.TAG_TYPE_VALUE)
			{
				if (tag.tagName.equals("String"))
					error = processStringOverride(tag);
				else if (tag.tagName.equals("Color"))
					error = processColorOverride(tag);
				else if (tag.tagName.equals("URL"))
					error = processURLEntry(tag);
				else if (tag.tagName.equals("InputForm"))
					error = processInputFormOverride(tag);
				else if (tag.tagName.equals("OutputOption"))
					error = processOutputOptionOverride(tag);
			}
		}
		
		// Example: an InvestingStyleInfo tag declaring 7 styles followed by only 6 InvStyle tags
		// gives 6 != 7 and this error. When no file is read, both counts are 0 and the check
		// passes. The assignment replaces any earlier message.
		if (investingStyleItemList.size() != numInvestingStyles)
			error = "Number of investing style items does not equal number of investing styles";
	
		// display any errors found during parsing
		if (error != null)
		{
			// The dialog is informational only. Startup continues, and overrides applied before
			// the error stay in effect.
			String message = error + ".\nError occurred while processing customization file.\n";
			JOptionPane.showMessageDialog(null, message, error, JOptionPane.INFORMATION_MESSAGE);
		}

		// create default urlItemList if none loaded
		if (urlItemList.size() == 0)
		{
			// These defaults are added only when no URL tag was loaded. UrlItem is an inner class,
			// so each one needs an outer CustomizationMgr instance. Two entries share the label
			// "Software License Agreement", and getUrlValueFromLabel returns the later one.
			urlItemList.add(new CustomizationMgr().new UrlItem(false,true, "Software License Agreement","http://www.vendor-site.example/wp/software-licensing-agreement/"));
			urlItemList.add(new CustomizationMgr().new UrlItem(true,false, "Homepage","https://www.vendor-site.example"));
			urlItemList.add(new CustomizationMgr().new UrlItem(true,true, "Web Help","https://www.vendor-site.example/wp/documentation/"));
			urlItemList.add(new CustomizationMgr().new UrlItem(true,true, "Web FAQ","https://www.vendor-site.example/wp/faq-2/"));
			urlItemList.add(new CustomizationMgr().new UrlItem(true,false, "Web Support","https://www.vendor-site.example/phpBB3"));
			urlItemList.add(new CustomizationMgr().new UrlItem(false,false, "Software License Agreement","https://www.vendor-site.example/wp/software-licensing-agreement/"));
			urlItemList.add(new CustomizationMgr().new UrlItem(false,false, "Purchase License","https://www.vendor-site.example/wp/licensing/"));
		}
	}
	
	/**
	 * Each '^' becomes a double quote so values can contain quotes. Boolean settings are true only
	 * for "true" in any letter case; any other text gives false. Returns null on success or a
	 * message for an unknown valueName.
	 */
	private static String processStringOverride(XMLTag tag)
	{
		String error = null;
	
		tag.value = tag.value.replaceAll("\\^", "\""); // replace ^ char with "
	
		if (tag.valueName.equals("programTitle"))
		{
			programTitle = tag.value;
			isPrivateLabel = true;
		}
		else if (tag.valueName.equals("fileExtDescription"))
		{
			fileExtDescription = tag.value;
		}
		else if (tag.valueName.equals("fileExtension"))
		{
			fileExtension = tag.value;
		}
		else if (tag.valueName.equals("preferencesKeyPrefix"))
		{
			preferencesKeyPrefix = tag.value;
		}
		else if (tag.valueName.equals("useLicenseKeys"))
		{
			useLicenseKeys = Boolean.parseBoolean(tag.value);
		}
		else if (tag.valueName.equals("includeVersionHistoryInHelp"))
		{
			includeVersionHistoryInHelp = Boolean.parseBoolean(tag.value);
		}
		else if (tag.valueName.equals("supportEmailAddress"))
		{
			supportEmailAddress = tag.value;
		}
		else if (tag.valueName.equals("printFooterDisclaimer"))
		{
			customPrintFooterDisclaimer = tag.value;
		}
		else if (tag.valueName.equals("usageDisclaimer"))
		{
			customUsageDisclaimer = tag.value;
		}
		else if (tag.valueName.equals("softwareDisclaimer"))
		{
			customSoftwareDisclaimer = tag.value;
		}
		else if (tag.valueName.equals("hideMouseOverTextInResultsGraph"))
		{
			// Boolean.valueOf parses the same way as parseBoolean and is unboxed into the
			// primitive field.
			hideMouseOverTextInResultsGraph = Boolean.valueOf(tag.value);
		} 
		
		else
		{
			error = "An unrecognized String tag: " + tag.valueName + " was encountered";
		}
		
		return error;
	}
	
	/**
	 * The value must be "r,g,b" with no spaces, for example "171,194,211"; " 194" would fail
	 * parseInt. The numbers are parsed before the name is checked, so a malformed value is
	 * reported even under an unknown name. java.awt.Color accepts only 0 to 255 per component.
	 */
	private static String processColorOverride(XMLTag tag)
	{

		String[] colorArray = tag.value.split(",");
		if (colorArray.length != 3)
		{
			return "Error processing Color tag " + tag.valueName + " value=" + tag.value;
		}
	
		int r,g,b;
		try
		{
			r = Integer.parseInt(colorArray[0]);
			g = Integer.parseInt(colorArray[1]);
			b = Integer.parseInt(colorArray[2]);
		}
		catch (Exception e)
		{
			return "Error parsing ints in Color tag " + tag.valueName + " value=" + tag.value;
		}
	
		if (tag.valueName.equals("SIM_HEADER_COLOR"))
		{
			SIM_HEADER_COLOR = new Color(r,g,b);
		}
		else if (tag.valueName.equals("SIM_BACKGROUND_COLOR"))
		{
			SIM_BACKGROUND_COLOR = new Color(r,g,b);
		}
		else if (tag.valueName.equals("SIM_GRAPH_COLOR"))
		{
			SIM_GRAPH_COLOR = new Color(r,g,b);
		}
		else if (tag.valueName.equals("RESULTS_GRAPH_TAX_DEFERRED_BAR_COLOR"))
		{
			RESULTS_GRAPH_TAX_DEFERRED_BAR_COLOR = new Color(r,g,b);
		}
		else if (tag.valueName.equals("RESULTS_GRAPH_TAX_FREE_BAR_COLOR"))
		{
			RESULTS_GRAPH_TAX_FREE_BAR_COLOR = new Color(r,g,b);
		}
		else if (tag.valueName.equals("RESULTS_GRAPH_TAXABLE_BAR_COLOR"))
		{
			RESULTS_GRAPH_TAXABLE_BAR_COLOR = new Color(r,g,b);
		}
		else
		{
			return "An unrecognized Color tag: " + tag.valueName + " was encountered";
		}
	
		return null; // success
	}
	
	/**
	 * The value is "menuFlag,helpFlag,label,url", split on commas, so a comma inside the label or
	 * URL changes the count and is rejected. Each accepted tag appends one item, and any one item
	 * suppresses the built-in links.
	 */
	private static String processURLEntry(XMLTag tag)
	{
		String error = null;
	
		String[] vars = tag.value.split(",");
		if (vars.length != 4)
			return "Wrong number of arguments in URL tag";
			UrlItem item = new CustomizationMgr().new UrlItem();
				item.menuFlag = Boolean.parseBoolean(vars[0]);
				item.helpFlag = Boolean.parseBoolean(vars[1]);
				item.textLabel = vars[2];
				item.url = vars[3];
		urlItemList.add(item);
		return error;
	}
	
	/**
	 * InvestingStyleInfo takes "label ++ mixLabel ++ count ++ defaultIndex". Example: "Investing
	 * Style ++ (Stocks/Bonds/Intl) ++ 7 ++ 3" becomes "Investing Style+(Stocks/Bonds/Intl)+7+3"
	 * and splits into 4 parts, with count 7 and default index 3. An unknown valueName returns
	 * null.
	 */
	private static String processInputFormOverride(XMLTag tag)
	{
		String error = null;
	
		if (tag.valueName.equals("InvestingStyleInfo"))
		{
			String str = tag.value.replaceAll(" \\+\\+ ", "+"); // treat " ++ " as a single + separator
			String[] vars = str.split("\\+");
			if (vars.length != 4)
			{
				return "Wrong number of arguments in InvestingStyleInfo tag";
			}
			else
			{
				try
				{
					investingStyleLabel = vars[0];
					investingStyleMixLabel = vars[1];
					numInvestingStyles = Integer.parseInt(vars[2]);
					defaultComboIndex = Integer.parseInt(vars[3]);
				}
				catch (Exception e)
				{
					return "Error converting arguments in InvestingStyleInfo tag";
				}
			}
		}
		else if (tag.valueName.equals("InvStyle"))
		{
			// InvStyle uses the same separator with name, mix, average return and standard
			// deviation. The name is trimmed, and the other three are kept verbatim as strings for
			// InputForm.
			String str = tag.value.replaceAll(" \\+\\+ ", "+"); // treat " ++ " as a single + separator
			String[] vars = str.split("\\+");
			// The item is built before the count check and is simply dropped on error, so nothing
			// is appended for a malformed tag.
			InvestingStyleItem item = new CustomizationMgr().new InvestingStyleItem();
				if (vars.length != 4)
					return "Wrong number of arguments in InvStyle tag";
				item.styleName = vars[0].trim();
				item.shorthandStyleMix = vars[1];
				item.avgRet = vars[2];
				item.stdDev = vars[3];
			investingStyleItemList.add(item);
		}
		else if (tag.valueName.equals("DefaultInflationAvg"))
		{
			// The Default* values are only stored here and are applied later by
			// overrideInputFormDefaults.
			infDefaultInflation = tag.value;
		}
		else if (tag.valueName.equals("DefaultIncomeTaxRate"))
		{
			infDefaultIncomeTaxRate = tag.value;
		}
		else if (tag.valueName.equals("DefaultInvestmentTaxRate"))
		{
			infDefaultInvestmentTaxRate = tag.value;
		}
		else if (tag.valueName.equals("DefaultSpendingPolicyIndex"))
		{
			try
			{
				infDefaultSpendingPolicyIndex = Integer.parseInt(tag.value);
			}
			catch (Exception e)
			{
				return "Error parsing default spending policy index tag  value=" + tag.value;
			}
		}
		return error;
	}
	
	/**
	 * Only one option name is accepted. Success returns null, and both a parse failure and an
	 * unknown name return a message.
	 */
	private static String processOutputOptionOverride(XMLTag tag)
	{
		if (tag.valueName.equals("TopBottomPortfolioPercentileToShow"))
		{
			try
			{
				topBottomPortfolioPercentileToShow = Integer.parseInt(tag.value);
				return null; // no error
			}
			catch (Exception e)
			{
				return "Error parsing int in OutputOption tag " + tag.valueName + " value=" + tag.value;
			}
			
		}
		else
		{
			return "Error: unrecognized OutputOption tag, valueName=" + tag.valueName + " value=" + tag.value;
		}
	}

	/**
	 * Each entry is a menu or help link. The caller reads the two flags, and textLabel is also the
	 * lookup key for getUrlValueFromLabel.
	 */
	public class UrlItem {
		public boolean menuFlag = false;
		public boolean helpFlag = false;
		public String textLabel = "";
		public String url = "";

		public UrlItem() {
		}

		public UrlItem(boolean _menuFlag, boolean _helpFlag, String _textLabel, String _url) {
			menuFlag = _menuFlag;
			helpFlag = _helpFlag;
			textLabel = _textLabel;
			url = _url;
		}
	}
	
	/**
	 * Filled by URL tags or by the defaults in processIniFile, in that order of preference.
	 */
	public static ArrayList<UrlItem> urlItemList = new ArrayList<UrlItem>();

	/**
	 * The scan does not stop at a match, so the last item with an equal label wins. An empty
	 * string is returned when no label matches. With the defaults, "Software License Agreement"
	 * yields the sixth entry's URL.
	 */
	public static String getUrlValueFromLabel(String key) {
		String val = "";
		for (int i=0; i < urlItemList.size(); i++) {
			if (urlItemList.get(i).textLabel.equals(key)) {
				val = urlItemList.get(i).url;
			}
		}
		return val;
	}
	
	private static String investingStyleLabel;
	private static String investingStyleMixLabel;
	/**
	 * Declared count of investing styles from InvestingStyleInfo, default 0; processIniFile checks
	 * it against the number of InvStyle items.
	 */
	private static int numInvestingStyles;
	private static int defaultComboIndex;
	
	private class InvestingStyleItem
	{
		String styleName;
		String shorthandStyleMix;
		String avgRet;
		String stdDev;
	}
	
	/**
	 * InvStyle tags are kept in file order, which is the order passed to
	 * InputForm.initInvestmentStyle.
	 */
	static ArrayList<InvestingStyleItem> investingStyleItemList = new ArrayList<InvestingStyleItem>();
	
	// Below are default values for InputForm settings, may be overridden by frp.ini contents
	private static final String INF_OVERRIDE_NOT_USED = "xxx";
	private static String infDefaultInflation = INF_OVERRIDE_NOT_USED;
	private static String infDefaultIncomeTaxRate = INF_OVERRIDE_NOT_USED;
	private static String infDefaultInvestmentTaxRate = INF_OVERRIDE_NOT_USED;
	private static String infDefaultRetirementSpending = INF_OVERRIDE_NOT_USED;
	private static String infDefaultCurrentAge = INF_OVERRIDE_NOT_USED;
	private static String infDefaultRetirementAge = INF_OVERRIDE_NOT_USED;
	private static String infDefaultRetirementIncomeStartAge = INF_OVERRIDE_NOT_USED;
	/**
	 * -1 means no override; the DefaultSpendingPolicyIndex tag replaces it.
	 */
	private static int infDefaultSpendingPolicyIndex = -1; // disabled by default
	
	/**
	 * Call after processIniFile. Only fields that differ from the sentinel, or an index other than
	 * -1, replace the form's defaults.
	 */
	public static void overrideInputFormDefaults(InputForm inf)
	{
		if (!infDefaultInflation.equals(INF_OVERRIDE_NOT_USED))
			inf.inflationAvg.setNewDefaultText(infDefaultInflation);
			
		if (!infDefaultIncomeTaxRate.equals(INF_OVERRIDE_NOT_USED))
			inf.incomeTaxRate.setNewDefaultText(infDefaultIncomeTaxRate);
		
		if (!infDefaultInvestmentTaxRate.equals(INF_OVERRIDE_NOT_USED))
			inf.investmentTaxRate.setNewDefaultText(infDefaultInvestmentTaxRate);
		
		if (!infDefaultRetirementSpending.equals(INF_OVERRIDE_NOT_USED))
			inf.retirementSpendingAmount.setNewDefaultText(infDefaultRetirementSpending);

		if (!infDefaultCurrentAge.equals(INF_OVERRIDE_NOT_USED))
			inf.currentAge.setNewDefaultText(infDefaultCurrentAge);

		if (!infDefaultRetirementAge.equals(INF_OVERRIDE_NOT_USED))
			inf.retirementAge.setNewDefaultText(infDefaultRetirementAge);

		if (!infDefaultRetirementIncomeStartAge.equals(INF_OVERRIDE_NOT_USED))
			inf.retirementIncomeStartAge.setNewDefaultText(infDefaultRetirementIncomeStartAge);

		if (infDefaultSpendingPolicyIndex != -1)
			inf.setDefaultSpendingPolicyIndex(infDefaultSpendingPolicyIndex);
	}
	
	/**
	 * File-defined styles are used only if at least one InvStyle tag was loaded. Storage is sized
	 * by the declared count before the styles are added one by one.
	 */
	public static void initInvestmentStyles(InputForm inf)
	{
		if (investingStyleItemList.size() != 0)
		{
			inf.initInvestmentStyleStorage(investingStyleLabel, investingStyleMixLabel, numInvestingStyles, defaultComboIndex);
			
			InvestingStyleItem item;
			for (int i=0; i<investingStyleItemList.size(); i++)
			{
				item = investingStyleItemList.get(i);
				inf.initInvestmentStyle(item.styleName, item.shorthandStyleMix, item.avgRet, item.stdDev);
			}
		}
		else
		{
			// The built-in set declares 7 styles with default index 3, matching the seven
			// initInvestmentStyle calls that follow.
			inf.initInvestmentStyleStorage("Investing Style", "(Stocks/Bonds/Intl)",7,3);
			inf.initInvestmentStyle("SP 500 Only", "100% / 0% / 0%", "12.3%", "20.2%");
			inf.initInvestmentStyle("Aggressive", "70% / 7% / 23%", "10.0%", "15.8");
			inf.initInvestmentStyle("Above Average Risk", "62% / 17% / 21%", "9.5%", "14.3%");
			inf.initInvestmentStyle("Moderate Risk", "41% / 45% / 14%", "8.0%", "9.9%");
			inf.initInvestmentStyle("Below Average Risk", "30% / 60% / 10%", "7.0", "7.1%");
			inf.initInvestmentStyle("Risk Averse", "17% / 77% / 5%", "6.0%", "4.3%");
			inf.initInvestmentStyle("Custom","Custom", "8.0%", "9.9%");
		}
	}
			
	public static boolean useInteractiveLicensing()
	{
		return useLicenseKeys;
	}
	
	/**
	 * Returns true when a private label has license keys off or runs as an applet. In every other
	 * case the answer comes from LicenseMgr's professional-license check.
	 */
	public static boolean isCommercialUseAllowed()
	{
		if (isPrivateLabel && (!useLicenseKeys || isApplet)  ) // always use config license in applet mode
			return true;
		else
			return LicenseMgr.isLicenseProfessional();
	}
	
	/**
	 * The display-resolution text is always appended, and a personal-use notice is added when
	 * commercial use is not allowed.
	 */
	public static String getCopyrightTxt()
	{
		String str = "Copyright 2006-2024 Sample Holdings Inc.  All Rights Reserved.";
		
		str	+= " " + ScaleDPI.resolutionString;

		if (!isCommercialUseAllowed())
			str += "  Restricted to personal non-commercial use only.";

		return str;
	}
	
	public static String getProgramTitle()
	{
		return programTitle;
	}
	
	/**
	 * Inside the useLicenseKeys branch, a private-label title stays bare only with a professional
	 * license and otherwise gets the evaluation suffix. A non-private title gets the license type
	 * string appended. With license keys off, the plain title is returned.
	 */
	public static String getProgramTitleWithLicenseType()
	{
		if (useLicenseKeys)
		{	
			if (isPrivateLabel && (LicenseMgr.isLicenseProfessional() || !useLicenseKeys ))
				return programTitle;
			else if (isPrivateLabel)
				return programTitle + " UNLICENSED EVALUATION";
			else 
				return programTitle + " " + LicenseMgr.getLicenseTypeString();
		}
		else
		{
			return programTitle;
		}
	}
	
	/**
	 * Null means the built-in text is used. The printFooterDisclaimer, usageDisclaimer and
	 * softwareDisclaimer String tags set these values.
	 */
	private static String customSoftwareDisclaimer = null;
	private static String customUsageDisclaimer = null;
	private static String customPrintFooterDisclaimer = null;
	
	public static String getSoftwareDisclaimer()
	{
		if (customSoftwareDisclaimer != null)
		{
			return customSoftwareDisclaimer;
		}
		else
		{
			return "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\" AND \"AS AVAILABLE\" AND ANY" +
			   " EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND" +
			   " FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE COPYRIGHT HOLDERS OR CONTRIBUTORS BE" +
			   " LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT" +
			   " LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION)" +
			   " HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE" +
			   " OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF OR INABILITY TO USE THIS SOFTWARE, EVEN IF THE COPYRIGHT HOLDERS" +
			   " OR CONTRIBUTORS ARE AWARE OF THE POSSIBILITY OF SUCH DAMAGE.";
		}
	}
	
	/**
	 * A custom text is returned verbatim. The built-in text gets a non-commercial notice appended
	 * whenever isCommercialUseAllowed is false.
	 */
	public static String getUsageDisclaimer()
	{
		if (customUsageDisclaimer != null)
		{
			return customUsageDisclaimer;			
		}
		else
		{
	
		String str = "The Flexible Retirement planner is intended as an educational tool to demonstrate the concept of Monte Carlo Simulation as applied to retirement planning.  Use of this tool is at your sole risk.  Portfolio return and standard deviation values used within this program are hypothetical and intended for illustration only.  They are not predictions.  You should consult with a professional financial advisor familiar with your particular situation before making any decisions.";
		if (!isCommercialUseAllowed())
			str += "  " + "This product is limited to personal non-commercial use only."
					+ "  Visit vendor-site.example for details on commercial licensing.";
		return str;
		}
	}
	
	/**
	 * A custom footer always wins. Otherwise the choice between the two built-in footers depends
	 * only on isCommercialUseAllowed.
	 */
	public static String getPrintFooterDisclaimer()
	{
		if (customPrintFooterDisclaimer != null)
		{
			return customPrintFooterDisclaimer;
		}
		else
		{
			String printFooterDisclaimerProfessional = "This report is intended for educational purposes only. Visit vendor-site.example for more details.";
			String printFooterDisclaimerPersonal = "This report is for personal non-commercial use for educational purposes only. Visit vendor-site.example for more details.";

			if (isCommercialUseAllowed())
			{
				return printFooterDisclaimerProfessional;
			}
			else
			{
				return printFooterDisclaimerPersonal;
			}
		}
	}
	
	/**
	 * The first matching case wins. Example: an applet that is not a private label and has no
	 * license skips the first three tests and gets banner-web.png.
	 */
	public static String getPrintBannerFilename()
	{
		String fname="";
		
		if ((isPrivateLabel && (!useLicenseKeys || LicenseMgr.isLicenseProfessional())))
			fname = "banner-custom.png";
		else if (LicenseMgr.isLicenseProfessional())
			fname = "banner-professional.png";
		else if (LicenseMgr.isLicensePersonal())
			fname = "banner-personal.png";
		else if (isApplet)
			fname = "banner-web.png";
		else
			fname = "banner-unlicensed.png";
			
		return fname;
	}

	public static boolean checkForJarIntegrityError(ClassLoader cl)
	{
		boolean jarChecksumInvalid = false;
		ArrayList<String> fileList = new ArrayList<String>();
		
		// files covered by the integrity checksum
		fileList.add("frp.ini");
		fileList.add("banner-web.png");
		fileList.add("banner-unlicensed.png");
		fileList.add("banner-personal.png");
		fileList.add("banner-professional.png");
		fileList.add("banner-custom.png");

		String fileChk = MD5Checksum.getMD5Checksum(cl, fileList, "This software is protected by copyright law.");
		
		String keyChk = readKeyFileString(cl,"keyfile",1);

		if (!fileChk.equals(keyChk))
			jarChecksumInvalid = true;
		
		return jarChecksumInvalid;
	}
	
	private static String readKeyFileString(ClassLoader cl, String filename, int lineNumber)
	{
		String line1 = "Error reading keyfile data";
		String line2 = line1;
		
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(filename)));
			if (reader != null)
			{
				line1 = reader.readLine();
				line2 = reader.readLine();

				reader.close();
			}
		}
		catch (Exception e)
		{
			// do nothing, leave error string in place
		}
		if (lineNumber == 1)
		{
			return line1;
		}
		else
		{
			return line2;
		}
	}
	
	public static boolean getJarIntegrityCheckError()
	{
		return jarIntegrityCheckError;
	}
	
	public static void createJarIntegrityKey(String[] args)
	{
	}

	/**
	 * Values are marked by "?l=", "?n=" and "?d=" and run to the next '?'. Example:
	 * "?l=ABC?n=A%20B?d=2" gives license "ABC", name "A B" and scale "2". Only %20 is decoded, and
	 * the name is used only when a license is present. Private labels and non-applets return at
	 * once.
	 */
	public static void processAppletURLParams(JApplet applet, String params)
	{
		if (isPrivateLabel)
			return;
		if (!isApplet)
			return;
	
		// license key and user name passed as ?l= and ?n= parameters
		if (params.indexOf("?l=") > -1)
		{
			String licenseStr = params.substring(params.indexOf("?l=")+3);
			if (licenseStr.indexOf("?")>0)
				licenseStr = licenseStr.substring(0,licenseStr.indexOf("?"));
	
			String nameStr = "";
			if (params.indexOf("?n=") > -1)
				nameStr = params.substring(params.indexOf("?n=")+3);
			if (nameStr.indexOf("?")>0)
				nameStr = nameStr.substring(0,nameStr.indexOf("?"));
	
			nameStr = nameStr.replaceAll("%20", " ");
			LicenseMgr.setStaticLicenseKey(licenseStr, nameStr);
		}
		
		// display scaling passed as ?d= parameter
		if (params.indexOf("?d=") > -1)
		{
			String displayScaleStr = params.substring(params.indexOf("?d=")+3);
			if (displayScaleStr.indexOf("?")>0)
				displayScaleStr = displayScaleStr.substring(0,displayScaleStr.indexOf("?"));

			ScaleDPI.setupDisplayScaling(applet.getSize(), displayScaleStr);
		}
	}
	
	/**
	 * Splits the text on '&' into pairs and each pair on '=' into a name and value stored in a
	 * local map. A pair without '=' makes the second nextToken throw NoSuchElementException.
	 */
	private static void parseParam(String parameters) {
		Map<String, String> paramValue = new HashMap<String, String>();
		StringTokenizer paramGroup = new StringTokenizer(parameters,"&");
		while (paramGroup.hasMoreTokens()) {
			StringTokenizer value = new StringTokenizer(paramGroup.nextToken(),"=");
			paramValue.put(value.nextToken(), value.nextToken());
		}
	}
	
	/**
	 * Default 10, replaced by the TopBottomPortfolioPercentileToShow OutputOption tag.
	 */
	public static int topBottomPortfolioPercentileToShow = 10; 
	
	/**
	 * Set by the hideMouseOverTextInResultsGraph String tag.
	 */
	public static boolean hideMouseOverTextInResultsGraph = false;
}
