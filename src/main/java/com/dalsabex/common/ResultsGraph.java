/*
 * Renders a retirement simulation's results: a stacked bar chart of median portfolio balances for
 * each plan year, and beside it a three-bulb stoplight and up to seven label/value text rows. The
 * outer panel builds both sides once in initResultsGraph and holds the shared state the inner
 * panels read while painting: the selected display year, the show* flags, the current calendar
 * year and the DPI scale. Painting BarGraphPanel draws either instructions or the chart, and then
 * refills the right-hand text rows with summary or per-year figures, so those rows change as a
 * side effect of each bar-graph paint. Mouse presses and drags pick a plan year from the x
 * position and repaint, while mouse moves show a floating HTML tooltip for the year under the
 * cursor. Callers pass a RetirementSim through setSim, repaint, and can suspend drawing with
 * setPaintEnabled.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.SGLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ResultsGraph extends JPanel {
	
	/**
	 * Height flags for the constructors: GRAPH_HEIGHT_NORMAL selects the 260 unscaled height, and
	 * any other value selects the tall 360 height.
	 */
	public static final int GRAPH_HEIGHT_NORMAL = 1;
	public static final int GRAPH_HEIGHT_TALL = 2;
	
	// Purchasing Power less than the following will trigger yellow light
	static final double PP_PERCENT_WARN_LEVEL = .89499;  // same as 89.5% 
	// Purchasing Power less than the following will trigger red light
	static final double PP_PERCENT_FAIL_LEVEL = .74499;   // same as 74.5%
	// Probability of success less than the following will trigger yellow light
	static final double PROB_SUCCESS_WARN_LEVEL = .89499;  // same as 89.5% 
	// Probability of success less than the following will trigger red light
	static final double PROB_SUCCESS_FAIL_LEVEL = .74499;  // same as 74.5%
	
	/**
	 * Unscaled heights. The graph-height flag picks one, and it is passed to ScaleDPI.dimension
	 * for the preferred sizes of both the bar graph and the right panel.
	 */
	static final int NORMAL_RESULTS_PANEL_HEIGHT = 260;
	static final int TALL_RESULTS_PANEL_HEIGHT = 360; 
	
        /**
         * Unscaled preferred widths of the bar graph and of the right-hand panel and its text
         * block.
         */
        static final int BAR_GRAPH_WIDTH = 500;
	 static final int RIGHT_PANEL_WIDTH = 300;
	
	private BarGraphPanel barGraphPanel;
	private StopLightPanel stoplightPanel;
	
	/**
	 * Display options that BarGraphPanel reads on every paint. Assigning them does not repaint, so
	 * the caller must repaint for a change to show.
	 */
	public boolean showYearlyResults = false;
	public boolean showPercentFunded = false;
	public boolean showPercentFailed=false;
	public boolean showPortfolioBands=false;
	/**
	 * When true, x-axis labels show sim.currentAge + year - 1 in place of the calendar year.
	 */
	public boolean showAgeInsteadOfYear=false;
        
        /**
         * Applied to this panel and its child panels inside initResultsGraph, so every constructor
         * assigns it before calling that method.
         */
        public Color graphBackground;
	
	/**
	 * Selected plan year, 1-based like sim.yearlyOutputs. A value of 0 means none is selected, and
	 * the next paint with a valid sim replaces it with sim.retirementStartYear.
	 */
	private int displayYear=0;
	/**
	 * Calendar year captured at construction. Plan year n is labeled startYear + n - 1, so plan
	 * year 1 is the current year.
	 */
	private int startYear; 
	
	/**
	 * Read once from ScaleDPI.getDisplayScale in initResultsGraph. Both scale helpers multiply by
	 * it.
	 */
	private float displayScale;
		// below is for scaling graph for dpi
	private int scale (int size) {
	  // Rounds to the nearest pixel. With displayScale 1.5, scale(45) is 67.5, which rounds to 68.
	  return Math.round (size * displayScale);
	}
	private double scale (double size) {
	  return size * displayScale;
	}
		 
	
       /**
        * Constructor where graph background defaults to
        * CustomizationMgr.SIM_GRAPH_COLOR
        * 
        */
        public ResultsGraph( ) {
            super();
	     graphBackground=CustomizationMgr.SIM_GRAPH_COLOR;
	    initResultsGraph(null, GRAPH_HEIGHT_NORMAL);
        }
        
        /**
         * Constructor where graph background defaults to
         * CustomizationMgr.SIM_GRAPH_COLOR
         */
         public ResultsGraph( int graphHeight ) {
             super();
	     graphBackground=CustomizationMgr.SIM_GRAPH_COLOR;
	    initResultsGraph(null, graphHeight);
        }
	 
        /**
         * Constructor where graph background defaults to
         * CustomizationMgr.SIM_GRAPH_COLOR
         */
         public ResultsGraph( RetirementSim simData) {
             super();
	    graphBackground=CustomizationMgr.SIM_GRAPH_COLOR;
	     initResultsGraph(simData, GRAPH_HEIGHT_NORMAL);
        }
	
        /**
         * Like the other constructors, but the caller's color becomes the background of this
         * panel, the bar graph and the right-side panels.
         */
        public ResultsGraph(Color _graphBackgroundColor)
        {
	    graphBackground=_graphBackgroundColor;
	     initResultsGraph(null, GRAPH_HEIGHT_NORMAL);        
        }
        
        
	/**
	 * Does not repaint. Pass a 1-based plan year, or 0 to let the next paint fall back to the
	 * retirement start year.
	 */
	public void setDisplayYear(int year) {
	    displayYear = year;
	}
	
	/**
	 * Seven rows of label/value pairs on the right. Each Txt label is right-aligned text and each
	 * Val label holds its value; the BarGraphPanel setText helpers update them in pairs.
	 */
	private JLabel panelLine1Txt = new JLabel("", SwingConstants.RIGHT);
	private JLabel panelLine1Val = new JLabel("");
	private JLabel panelLine2Txt= new JLabel("", SwingConstants.RIGHT);
	private JLabel panelLine2Val = new JLabel("            ");
	private JLabel panelLine3Txt = new JLabel("", SwingConstants.RIGHT);
	private JLabel panelLine3Val = new JLabel("            ");
	private JLabel panelLine4Txt = new JLabel("", SwingConstants.RIGHT);
	private JLabel panelLine4Val = new JLabel("            ");
	private JLabel panelLine5Txt = new JLabel("", SwingConstants.RIGHT);
	private JLabel panelLine5Val = new JLabel("            ");
	private JLabel panelLine6Txt = new JLabel("", SwingConstants.RIGHT);
	private JLabel panelLine6Val = new JLabel("            ");
	private JLabel panelLine7Txt = new JLabel("", SwingConstants.RIGHT);
	private JLabel panelLine7Val = new JLabel("            ");

	/**
	 * Builds the two-sided layout. When simData is null the panels start empty, and BarGraphPanel
	 * paints instructions until a valid sim is supplied.
	 */
	private void initResultsGraph(RetirementSim simData, int graphHeightFlag) {
		
		
		int unscaledGraphHeight;
		// Only GRAPH_HEIGHT_NORMAL gives the normal height; any other flag value falls through to
		// the tall height.
		if (graphHeightFlag == GRAPH_HEIGHT_NORMAL)
		  unscaledGraphHeight = NORMAL_RESULTS_PANEL_HEIGHT;
		else 
		  unscaledGraphHeight = TALL_RESULTS_PANEL_HEIGHT;

		  // Must run before any scale() call below, such as the strut at the top of the right
		  // panel, or those sizes would be multiplied by an unset scale.
		  displayScale = ScaleDPI.getDisplayScale();

                // Current calendar year in the default time zone. It anchors every year label and
                // the tooltip text.
                Calendar cal = new GregorianCalendar();
                startYear = cal.get(Calendar.YEAR);
                
                this.setBackground( graphBackground );
		this.setOpaque( true );
		
		// Children go into this layout in order: the bar graph first, then the right panel.
		SGLayout sgLayout1 = new SGLayout(1, 2, SGLayout.FILL, SGLayout.FILL, 0, 0);
		sgLayout1.setColumnScale(1, 0.5);
		sgLayout1.setMargins(5, 5, 5, 5);

		this.setLayout( sgLayout1 );

		// The bar graph keeps a reference to this panel so it can read the display flags and
		// displayYear and write the right-side labels.
		barGraphPanel = new BarGraphPanel(this, simData, unscaledGraphHeight);
		barGraphPanel.setBackground( this.graphBackground );
		barGraphPanel.setOpaque( true );
		add( barGraphPanel );
		
		//---------------------
		//   Right side panel 
		//---------------------
		JPanel rightPanel	= new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

	        
                rightPanel.setPreferredSize( ScaleDPI.dimension(RIGHT_PANEL_WIDTH, unscaledGraphHeight));

             
		rightPanel.setBackground( this.graphBackground );
		rightPanel.setOpaque( true );
		// A small top strut and two vertical glues come before the stoplight and none after the
		// text, so BoxLayout hands any spare height to the space above the stoplight.
		rightPanel.add(Box.createVerticalStrut(scale(3)));
		rightPanel.add(Box.createVerticalGlue());
		
		rightPanel.add(Box.createVerticalGlue());
		stoplightPanel = new StopLightPanel(simData);
		stoplightPanel.setBackground(this.graphBackground );
		// The FlowLayout wrapper lets the stoplight keep its preferred size and stay centered,
		// where BoxLayout would stretch it.
		JPanel stoplightOuterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		stoplightOuterPanel.setOpaque( false );
		stoplightOuterPanel.add(stoplightPanel);
		rightPanel.add(stoplightOuterPanel);
		
		JPanel righthandTextPanel = new JPanel();
		// Eight rows by two columns, holding fourteen row labels and one blank filler label added
		// last.
		SGLayout sgLayout2 = new SGLayout(8, 2, SGLayout.FILL, SGLayout.FILL, 2, 2); 
                sgLayout2.setColumnScale(1, 0.65);
		righthandTextPanel.setLayout( sgLayout2 ); 
		
                // One font shared by all fourteen labels. The summary and yearly views later
                // derive their bold and plain variants from the first row's fonts.
                Font font = ScaleDPI.font( panelLine1Txt.getFont(), 12, Font.PLAIN);

		panelLine1Txt.setFont(font);
		panelLine2Txt.setFont(font);
		panelLine3Txt.setFont(font);
		panelLine4Txt.setFont(font); 
		panelLine5Txt.setFont(font);
		panelLine6Txt.setFont(font);
		panelLine7Txt.setFont(font);
		
		panelLine1Val.setFont(font);
		panelLine2Val.setFont(font);
		panelLine3Val.setFont(font);
		panelLine4Val.setFont(font); 
		panelLine5Val.setFont(font);
		panelLine6Val.setFont(font);
		panelLine7Val.setFont(font);
		
		righthandTextPanel.add(panelLine1Txt);
		righthandTextPanel.add(panelLine1Val);
		righthandTextPanel.add(panelLine2Txt);
		righthandTextPanel.add(panelLine2Val);
		righthandTextPanel.add(panelLine3Txt);
		righthandTextPanel.add(panelLine3Val);
		righthandTextPanel.add(panelLine4Txt);
		righthandTextPanel.add(panelLine4Val);
		righthandTextPanel.add(panelLine5Txt);
		righthandTextPanel.add(panelLine5Val);
		righthandTextPanel.add(panelLine6Txt);
		righthandTextPanel.add(panelLine6Val);
		righthandTextPanel.add(panelLine7Txt);
		righthandTextPanel.add(panelLine7Val);
		righthandTextPanel.add(new JLabel(""));
                righthandTextPanel.setBackground( graphBackground );
		// Left non-opaque so the right panel's background shows through the text area.
		righthandTextPanel.setOpaque( false ); 
		 
		JPanel righthandTextOuterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// The preferred size goes on the inner text panel; the centered FlowLayout wrapper keeps
		// it at that size.
		righthandTextPanel.setPreferredSize(ScaleDPI.dimension(RIGHT_PANEL_WIDTH, 150));
		righthandTextOuterPanel.setOpaque( false );
		righthandTextOuterPanel.add(righthandTextPanel);
		rightPanel.add(righthandTextOuterPanel);
		
		add(rightPanel);
		setVisible (true);
		//---------------------
	}
	
	
	/**
	 * Clears the text rows, resets the selected year to 0 and repaints. The sim is kept, so a
	 * valid sim is redrawn with the selection back at the retirement start year.
	 */
	public void clear() {
		barGraphPanel.clear();
		
	}
	
	/**
	 * Hands the same sim to both panels without repainting; callers repaint afterwards.
	 */
	public void setSim(RetirementSim sim) {
		barGraphPanel.setSim(sim);	
		stoplightPanel.setSim(sim);
	}
	
	/**
	 * When false, the bar graph paints instructions and blanks the text rows, and the stoplight
	 * paints only its background.
	 */
	public void setPaintEnabled(boolean enabled) {
		barGraphPanel.setPaintEnabled(enabled);	
		stoplightPanel.setPaintEnabled(enabled);
		
	}
	
	/**
	 * Returns the selected 1-based plan year, or 0 when no valid sim has been painted yet or the
	 * graph was cleared.
	 */
	public int getSelectedYear() {
		return this.displayYear;
	}
	
	public JPanel getBarGraphPanel() {
            return this.barGraphPanel;
        }

	/**
	 * Draws the stacked bars, axes, key and optional lines, fills the outer panel's text rows, and
	 * turns mouse positions into plan years using the bar geometry from its last paint.
	 */
	class BarGraphPanel extends JPanel implements MouseListener, MouseMotionListener {
	 
           RetirementSim sim; 
           ResultsGraph rg;
           /**
            * Set in paintBarChart and reused by the mouse handlers to turn an x position into a
            * year. It stays 0 until the chart has been painted once.
            */
           int barWidth;
           private boolean paintEnabled;
	
	   /**
	    * Unscaled pixel values; every use passes them through scale().
	    */
	   final int BAR_GAP = 2;
	   final int X_START = 45;
	   
	   public Color TAX_DEFERRED_BAR_COLOR = CustomizationMgr.RESULTS_GRAPH_TAX_DEFERRED_BAR_COLOR;
	   public Color TAX_FREE_BAR_COLOR = CustomizationMgr.RESULTS_GRAPH_TAX_FREE_BAR_COLOR;
	   public Color TAXABLE_BAR_COLOR = CustomizationMgr.RESULTS_GRAPH_TAXABLE_BAR_COLOR;
     
	   /**
	    * Default one-pixel stroke, restored after drawing the dashed selection line so later lines
	    * are not drawn dashed.
	    */
	   final BasicStroke stroke = new BasicStroke(1.0f);
	   final  BasicStroke wideStroke = new BasicStroke(8.0f);
	   final float dash1[] = {10.0f};
	   /**
	    * Two-pixel stroke drawing 10 units on and 10 units off, used for the selected-year marker.
	    */
	   final  BasicStroke dashed =
	   		        new BasicStroke(2.0f,
	   		                        BasicStroke.CAP_BUTT,
	   		                        BasicStroke.JOIN_MITER,
	   		                        10.0f, dash1, 0.0f);
	   
      

           /**
            * The tooltip is a separate window placed in screen coordinates, so it can extend past
            * the panel's edges.
            */
           JWindow toolTip;
           JLabel label;
	
	/**
	 * The panel starts with painting enabled, and it listens for both clicks and motion on itself.
	 */
	public BarGraphPanel(ResultsGraph resultsGraphPanel, RetirementSim simData, int unscaledPanelHeight) {
		rg = resultsGraphPanel;
		sim = simData;
		
                setPreferredSize( ScaleDPI.dimension(BAR_GRAPH_WIDTH, unscaledPanelHeight));
             
		initToolTip();
		addMouseMotionListener(this);
		addMouseListener(this);

		paintEnabled = true;
		
		setVisible (true);
	}
	
	/**
	 * Builds a white, opaque label inside a borderless JWindow owned by a new Frame. mouseMoved
	 * fills the label with HTML and positions the window.
	 */
	private void initToolTip() {
		
		label = new JLabel(" ");
		label.setOpaque(true);
		label.setBackground(Color.white);
               label.setFont( ScaleDPI.font( label.getFont(), 11, Font.PLAIN) );

		toolTip = new JWindow(new Frame());
		 

		toolTip.getContentPane().add(label);
	} 
		
	
	
	public void setSim (RetirementSim newSim) {
		sim = newSim;
	}

	public void setPaintEnabled (boolean paint) {
		paintEnabled = paint;
	}
	
	 /**
	  * super.paint clears the area first. With no sim, painting disabled, or invalid output, the
	  * text rows are blanked and the selection reset. Otherwise the selection defaults to the
	  * retirement start year before the bars and the text rows are drawn.
	  */
	 @Override
	 public void paint(Graphics g) {  
		 super.paint(g); //clears the window
		 
		 
		if (sim == null || !paintEnabled) {
			clearRightPanelText();
			rg.displayYear = 0;
			paintInstructions(g);
			return;
		}
		
		// A sim whose output is not yet valid is handled like a missing sim.
		if (sim.outputValid == false) {
			clearRightPanelText();
			rg.displayYear = 0;
			paintInstructions(g);
                        
			return;
		}
		
		// For example, with retirementStartYear 11, the first chart paint selects plan year 11,
		// which the yearly text rows then show.
		if (rg.displayYear == 0)
			rg.displayYear = sim.retirementStartYear;
		
                
		paintBarChart(g);
		
		// The right-side text is refreshed as part of every paint, so a repaint alone is enough to
		// switch between the yearly and summary views.
		if (rg.showYearlyResults) showYearlyInfo(rg.displayYear);
		else showSummaryInfo();
                
	 }
                
	 
	 /**
	  * Resets the outer panel's state and repaints it, which repaints this panel as well.
	  */
	 public void clear() {
		 clearRightPanelText();
		 rg.displayYear = 0;
		 rg.repaint();
	 }
	
	 
 	/**
 	 * Lays out the plot from the current panel size, scales the y axis to the largest balance,
 	 * then draws one stacked bar per plan year, left to right, along with its optional overlay
 	 * lines.
 	 */
 	private void paintBarChart(Graphics g) {
		
		 // Draws a vertical bar graph
                Dimension areaSize = getSize();
                int yMax = areaSize.height;
                int xMax = areaSize.width;
                // The top 40 and bottom 50 scaled pixels hold the title and the key and axis
                // labels, and the plot sits between them.
                int graphHeaderSize = scale( 40 );   //space at the top of the graph area   
                int graphFooterSize = scale( 50 ); //space at the bottom of the graph area
                // For a panel 600 pixels wide at scale 1, plotWidth = 600 - 45 - 20 = 535.
                int plotWidth = xMax - scale( X_START ) - scale( 20 );  // 20 = buffer on right of graph
                int plotHeight = yMax - graphHeaderSize - graphFooterSize;
                
                
                
                // Splits the plot width evenly across the plan years, less the gap. For example,
                // 535 / 30 years = 17.8, which truncates to 17, and minus 2 gives a barWidth of
                // 15.
                barWidth = ((int)((float)plotWidth /(float) sim.yearsInPlan)) - scale(BAR_GAP);

                // Draw the year label every x years to prevent overlap on small screens
                int xAxisLabelInterval = Integer.MAX_VALUE;
                
                if (barWidth > scale(40)) xAxisLabelInterval = 1;
                else   if (barWidth>0) xAxisLabelInterval = scale(40)/barWidth;
                
             
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                        RenderingHints.VALUE_ANTIALIAS_ON); 
		
		// Maxima found in the first pass. They set the vertical scale of the bars and of the
		// percent-funded and failure lines.
		double highestBalance    			= 0;
		double highestNumberOfFailures=0f;
		double highestPercentPP             = 0; 
		int firstFailureYear=0;
		
		// ------  Calculate the highest balance and highest percent of expenses ----------------
                
		for(int year = 1; year <= sim.yearsInPlan; year++) {
                 
		    // Plan years run from 1 to yearsInPlan, so yearlyOutputs must hold at least
		    // yearsInPlan + 1 entries.
		    RetirementSim.YearlyOutputs s = sim.yearlyOutputs[year];
		    double bal = s.medianTaxableBalance + s.medianTaxDeferredBalance + s.medianTaxFreeBalance;
		    
		    // If top and bottom bands are being displayed take those in account when "autoscaling"
		    if (rg.showPortfolioBands) {
		    	// When bands are shown, the top-band value counts toward the maximum so that band
		    	// line stays inside the plot.
		    	if (s.topNPercentBalance > bal) bal = s.topNPercentBalance;
		    }
		    
		    if (bal > highestBalance)  highestBalance = bal;
		    if (s.medianPercentPPMaintained  > highestPercentPP) highestPercentPP    = s.medianPercentPPMaintained;
		    if (s.numberOfFailures > 0) {
		    	// The first year with any failures. It stays 0 when no year has failures.
		    	if (firstFailureYear == 0) firstFailureYear = year;
		    	if (s.numberOfFailures  > highestNumberOfFailures) highestNumberOfFailures = s.numberOfFailures;
		    }
		}
		
		    // Select Y-axis values / scale   (small portfolios need more detail...)
			int yAxisPrecision = 10000;
			// Larger maximum balances get coarser y-axis steps: 10,000 by default, then 100,000,
			// 500,000 and 1,000,000.
			if (highestBalance > 8000000) yAxisPrecision = 1000000;
			else
				if (highestBalance > 4000000) yAxisPrecision = 500000;
				else
					if (highestBalance > 500000) yAxisPrecision = 100000;
		  // Rounds the axis top up to the next multiple of the step, always strictly above the
		  // data. For example, 1,234,567 with step 100,000 gives (1,334,567 / 100,000) = 13, so
		  // 1,300,000. A zero maximum becomes 10,000, which avoids dividing by zero in the bar
		  // heights.
		  highestBalance = ((double)(int)(( highestBalance + yAxisPrecision) / yAxisPrecision)) * yAxisPrecision;

		
		g2d.setPaint(Color.BLACK);
		
               Font plainFont = ScaleDPI.font( rg.displayScale, g2d.getFont(), 12, Font.PLAIN);
               Font boldFont = ScaleDPI.font( rg.displayScale,  g2d.getFont(), 13, Font.BOLD);
                     
                     g2d.setFont(boldFont);
		 String title="";
		 if (!rg.showYearlyResults) {
                     if(CustomizationMgr.hideMouseOverTextInResultsGraph)
                         title="Portfolio Value";
                     else
                        title = "Portfolio Value  (move mouse over graph for yearly details)";
                 }
		 else title = "Median Portfolio Value By Year";
		 
		 // Centers the title by assuming 7 scaled pixels per character. The 15-character
		 // "Portfolio Value" starts 7 * 7 = 49 pixels left of center at scale 1.
		 int titleXStart = areaSize.width / 2;
		 titleXStart -= (scale (7))*(title.length()/2);  // estimate each char is x pixels wide
		 g2d.drawString(title, titleXStart, scale (25));
		 
                 
		 g2d.setFont(plainFont);
		 
		// key
		int KeyY = yMax - scale(10);
                 
		int keyXSpacer = areaSize.width / 5; 
                

		g2d.setPaint(Color.BLACK);
		g2d.drawString("Taxable Portfolio",  	 scale(55), 					KeyY);
		g2d.drawString("Tax Deferred Portfolio", 	 keyXSpacer+scale(105), 		KeyY);
		g2d.drawString("Tax Free Portfolio",   2*keyXSpacer+scale(180), 		KeyY);
		g2d.setPaint(TAXABLE_BAR_COLOR); 
		g2d.fill(new Rectangle2D.Double(scale(35),  					KeyY-scale(8), scale(15), scale(8)));
		g2d.setPaint(TAX_DEFERRED_BAR_COLOR); 
		g2d.fill(new Rectangle2D.Double(keyXSpacer+scale(85),  			KeyY-scale(8), scale(15), scale(8)));
		g2d.setPaint(TAX_FREE_BAR_COLOR);
		g2d.fill(new Rectangle2D.Double(2*keyXSpacer+scale(160), 		KeyY-scale(8), scale(15), scale(8)));
		
		//y-axis line
		int x = scale (X_START);   // starting xpos of graph
		// Baseline of the plot. Bars grow upward from here, so screen y falls as value rises.
		int plotFloor=yMax - graphFooterSize;
 		g2d.setPaint(Color.BLACK);
 		g2d.fill(new Rectangle2D.Double(x-1, plotFloor-plotHeight, 1, plotHeight));
 
		int y_offset;
		String labelString;
		// Four tick marks at quarter heights. With plotHeight 170, integer division gives 42, so
		// ticks sit at 42, 84, 126 and 168 pixels above the floor, marked with a quarter, half,
		// three quarters and all of the axis top.
		for (int yIdx=1; yIdx<=4; yIdx++) {
                y_offset = yIdx * (plotHeight/4);
		g2d.setPaint(Color.BLACK);
		g2d.fill(new Rectangle2D.Double(scale(X_START) - scale(3), plotFloor - y_offset, scale(5), 1));
		
		double valueAtHash = highestBalance * ((double)yIdx/(double)4f);
		
		NumberFormat cf; 
		// The unit is picked from the axis top, except in the last two branches, which test each
		// tick's own value. With a top of 1,300,000 the ticks read $325k, $650k and $975k, then
		// $1.3m. Currency symbols follow the default locale.
		if ( highestBalance >= 1000000000)
		{
		cf = NumberFormat.getCurrencyInstance(); 
		cf.setMinimumFractionDigits(1);
		cf.setMaximumFractionDigits(1);  
		labelString = cf.format(valueAtHash / (double)1000000000) +"b";
		}
		
		else
				
		if ( highestBalance >= 100000000)
				{ 
				cf = NumberFormat.getCurrencyInstance(); 
   		 		cf.setMinimumFractionDigits(0);
   		 		cf.setMaximumFractionDigits(0);  
   		 		labelString = cf.format(valueAtHash / (double)1000000) +"m";
				}
		else
		if ( highestBalance >= 10000000)
		{ 
		cf = NumberFormat.getCurrencyInstance(); 
		cf.setMinimumFractionDigits(0);
		cf.setMaximumFractionDigits(0);  
		labelString = cf.format(valueAtHash / (double)1000000) +"m ";
		}
		
		else 
		if ( valueAtHash >= 1000000)
				{ 
				cf = NumberFormat.getCurrencyInstance(); 
		 		cf.setMinimumFractionDigits(1);
		 		cf.setMaximumFractionDigits(1);  
		 		labelString = cf.format(valueAtHash / (double)1000000) +"m";
				}
		else 
			{ 
			  cf = NumberFormat.getCurrencyInstance(); 
		 		cf.setMinimumFractionDigits(0);
		 		cf.setMaximumFractionDigits(0);  
		 		labelString = cf.format(valueAtHash / (double)1000) +"k";
			}
		
		// Right-aligns each label against the axis by assuming 7 scaled pixels per character, with
		// 4 more pixels of gap.
		g2d.drawString(labelString, scale(X_START) - (labelString.length()*scale(7)) -4, plotFloor - y_offset + scale(4));
		}// end hash loop 
		// bottom x-axis line
 		g2d.fill(new Rectangle2D.Double(x-1,plotFloor,(barWidth+scale (2))*sim.yearsInPlan+1, 1));
		
 		// X Axis Label
 		if (rg.showAgeInsteadOfYear) g2d.drawString("Age", (xMax / 2) - scale(30), plotFloor + scale(26) );
 		else g2d.drawString("Year", (xMax / 2) - scale(30), plotFloor + scale(26) );
        		
   		//yearly bars
   		for(int year = 1; year <= sim.yearsInPlan; year++) {
   			// Each bar stacks bottom-up: tax-free, then tax-deferred, then taxable. y climbs by
   			// each segment's length so the next segment starts on top of it.
   			int y = plotFloor;

   			RetirementSim.YearlyOutputs simData = sim.yearlyOutputs[year]; 
   			
   			// Years whose median percent of expenses funded falls below the fail level are drawn
   			// as outlined segments instead of filled ones.
   			boolean PurchasingPowerTooLow = simData.medianPercentPPMaintained < PP_PERCENT_FAIL_LEVEL;
   			
   			// --------------------------
   			// tax-free investments
   			// --------------------------
   			
			int barLength=(((int)(simData.medianTaxFreeBalance/highestBalance * (double)(plotHeight-scale(5)))));
			// The segment length is the balance divided by the axis top, times the plot height
			// less 5. For example, 400,000 / 1,300,000 * 165 is 50.8, which truncates to 50
			// pixels.
			g2d.setPaint(TAX_FREE_BAR_COLOR);
			//only draw outline if purchasing power is too low.
			if (PurchasingPowerTooLow) {
				// outline
				g2d.draw(new Rectangle2D.Double(x , y-barLength, barWidth, barLength));
			}
			else
				g2d.fill(new Rectangle2D.Double(x , y-barLength, barWidth, barLength));
			
			// ------------------------
			// tax-deferred investments
			// ------------------------
			y -= barLength;
			barLength=(((int)(simData.medianTaxDeferredBalance/highestBalance * (double)(plotHeight-5))));
			g2d.setPaint(TAX_DEFERRED_BAR_COLOR);

			// only draw outline if purchasing power is too low
			if (PurchasingPowerTooLow)
				g2d.draw(new Rectangle2D.Double(x, y - barLength, barWidth, barLength));
			else
				g2d.fill(new Rectangle2D.Double(x, y - barLength, barWidth, barLength));
		    
			// ----------------
			// Taxable bar
			// ----------------
			y -= barLength;
			barLength=(((int)(simData.medianTaxableBalance/highestBalance * (double)(plotHeight-5))));
			g2d.setPaint(TAXABLE_BAR_COLOR);
			// only draw outline if purchasing power is too low
			if (PurchasingPowerTooLow)
				g2d.draw(new Rectangle2D.Double(x, y - barLength, barWidth, barLength));
			else
				g2d.fill(new Rectangle2D.Double(x, y - barLength, barWidth, barLength));
			
			// y now marks the top of the full stack, where the retirement-year "R" is drawn.
			y -= barLength;
			
                        // label will be every x years to prevent overlap on smaller screens
			
		    
		    // Show year numbers on x axis
                
			if ((year - 1) % xAxisLabelInterval == 0) {
				// Draws a small tick at the bar's center, then the year or age label centered
				// roughly beneath it.
				g2d.setPaint(Color.BLACK);
				g2d.fill(new Rectangle2D.Double(x+(barWidth/2), plotFloor-scale(2), 1, 5));
				
				// Plan year 1 is labeled with startYear, so with startYear 2024, year 5 is labeled
				// 2028.
				int xAxisLabelValue=year+ rg.startYear-1;
				if (rg.showAgeInsteadOfYear)
				  xAxisLabelValue = sim.currentAge + year - 1;
                               g2d.drawString(Integer.toString(xAxisLabelValue),x + (barWidth/2) - scale(10), plotFloor+scale(12));
			}
			
			//-----------------------------
			// Draw failures line from the first failure on
			//-----------------------------
				if (year < firstFailureYear) {
			    // nothing to do
	   		} else if (rg.showPercentFailed)  {  
   				// Line segments scaled to the highest failure count, each joining the previous
   				// year's count to this year's across one bar slot centered on this bar's left
   				// edge.
   				if (year == firstFailureYear)  {
   					int failureHeight=(((int)(simData.numberOfFailures/highestNumberOfFailures * (double)(plotHeight-5))));
   					int lastFailureHeight=(((int)(sim.yearlyOutputs[year-1].numberOfFailures/highestNumberOfFailures * (double)(plotHeight-5))));
	   		        g2d.setPaint(Color.BLACK);
	   		        
	   				g2d.drawLine(x-(barWidth+scale(2))/2,plotFloor-lastFailureHeight,x+(barWidth+scale(2))/2,plotFloor-failureHeight);

	   			} else {
	   				int failureHeight=(((int)(simData.numberOfFailures/highestNumberOfFailures * (double)(plotHeight-5))));
	   				int lastFailureHeight=(((int)(sim.yearlyOutputs[year-1].numberOfFailures/highestNumberOfFailures * (double)(plotHeight-5))));
			    g2d.setPaint(Color.BLACK);
			    
			    g2d.drawLine(x-(barWidth+scale(2))/2, plotFloor-lastFailureHeight, x+(barWidth+scale(2))/2, plotFloor-failureHeight);

	   			}
	   		}
		    
                //-----------------------------
			// Draw % Expenses Funded Line
			//-----------------------------
			if (year <= sim.retirementStartYear+1) {
				// do nothing
			} else if (rg.showPercentFunded) {

				// Drawn only for years after retirementStartYear + 1, scaled so the highest median
				// percent funded reaches the top of the plot, less 5 scaled pixels.
				int percentPPHeight = (((int) (simData.medianPercentPPMaintained / highestPercentPP * (plotHeight - scale(5)))));
				int lastPPHeight = (((int) (sim.yearlyOutputs[year - 1].medianPercentPPMaintained / highestPercentPP * (plotHeight - scale(5)))));

				g2d.setPaint(Color.BLACK);
				g2d.drawLine((x - (barWidth + scale(2)) / 2), plotFloor - lastPPHeight, 
                          x + (barWidth + 2) / 2, plotFloor - percentPPHeight);
				
			}
			
			//-----------------------------
			// Draw Top/Bottom Band Lines
			//-----------------------------
				if (year <= 1) {
		   			// do nothing
		   		} else {

		   	
		   		// From year 2 on, draws two segments: one joining the previous and current
		   		// top-band balances, one joining the bottom-band balances, both on the same scale
		   		// as the bars.
		   		if (rg.showPortfolioBands) {
		   		  
		   		    int bandHeight = (((int) (simData.topNPercentBalance / highestBalance * (double) (plotHeight - scale (5)))));
		   			int lastBandHeight = (((int) (sim.yearlyOutputs[year - 1].topNPercentBalance / highestBalance * (double) (plotHeight - scale (5)))));

		   			g2d.setPaint(Color.BLACK);
		   			g2d.drawLine(x - (barWidth + 2) / 2, plotFloor - lastBandHeight, x + (barWidth + 2) / 2, plotFloor - bandHeight);

		   			//------------------
		   		    bandHeight = (((int) (simData.bottomNPercentBalance / highestBalance * (double) (plotHeight - scale (5)))));
		   			lastBandHeight = (((int) (sim.yearlyOutputs[year - 1].bottomNPercentBalance / highestBalance * (double) (plotHeight - scale (5)))));

		   			g2d.setPaint(Color.BLACK);
		   			g2d.drawLine(x - (barWidth + 2) / 2, plotFloor - lastBandHeight, x + (barWidth + 2) / 2, plotFloor - bandHeight);
		   			
		   			
		   		}
		   		} 
			     
			//-----------------------------------
			// Draw hash mark for retirement year
			//-----------------------------------
			if (year == sim.retirementStartYear) {
				// Marks the retirement start year with an "R" just above its bar.
				g2d.setPaint(Color.BLACK);
				g2d.drawString("R",x + (barWidth/2)-1, y-2);
			}
			
			// -------------------------------
			// Draw dashed line for selected year
			// -------------------------------
			if (year == rg.displayYear && rg.showYearlyResults) {
				// A red dashed vertical line through the selected bar's center, from the top of
				// the plot to 2 scaled pixels below the floor, drawn only in yearly mode.
				g2d.setPaint(Color.RED);
				g2d.setStroke(dashed);
				g2d.draw(new Line2D.Double (x+(barWidth/2), plotFloor-plotHeight   ,x + (barWidth/2), plotFloor+scale(2)));
				g2d.setStroke(stroke);
			}
			
			// Advances by one slot (the bar plus the scaled gap). The mouse handlers reverse this
			// step to find the year under the cursor.
			x = x + scale(BAR_GAP) + (barWidth );   // x is starting xpos of each drawing of the bars
		}    
	}
	
	/**
	 * Shown in place of the chart whenever there is no valid sim or painting is disabled. Both
	 * lines start 25 scaled pixels left of center.
	 */
	private void paintInstructions(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.setPaint(Color.BLACK);
		Font font = ScaleDPI.font( rg.displayScale, g2d.getFont(), 20, Font.PLAIN);
		g2d.setFont(font); 
		
		Dimension size = getSize();
		
		int xMiddle = size.width/2;
		int yMiddle=size.height/2;
		
		g2d.drawString("Configure inputs and run the", xMiddle - scale(25), yMiddle-scale(20));
		g2d.drawString("simulation to generate graph", xMiddle - scale(25), yMiddle+scale(15));
		
	}
	
	/**
	 * Always hides the tooltip. Selects a year only when yearly results are shown and the sim is
	 * valid. The x position maps to a year by the reverse of the bar spacing: at scale 1 with
	 * barWidth 15, x = 80 gives (80 - 45) / 17 = 2, so year 3. Integer division truncates toward
	 * zero, so x = 40 also gives year 1.
	 */
	public void  mousePressed(MouseEvent evt) {
		// Update display year when user clicks on the bar graph
		int x = evt.getX();
		int y = evt.getY();
		 
		toolTip.setVisible(false);
	     
		if (sim == null || !paintEnabled) return;
	    if (sim.outputValid == false || rg.showYearlyResults == false) return;
    	
	    // calculated the selected year based on the x co-ordinate of the mouse cursor
        int year = ((x - scale(X_START)) / (scale(BAR_GAP) + barWidth))+1;
        if (year >=1 && year <= sim.yearsInPlan) {
        	  	rg.displayYear = year;
        	  	rg.repaint();
        	  
        } 
	 }
	 
	 /**
	  * Hides the tooltip once the pointer leaves the panel, since the tooltip is a separate window
	  * that would otherwise stay on screen.
	  */
	 public void mouseExited(MouseEvent evt) {
		toolTip.setVisible(false);
 	 }
	 
	 public void mouseEntered(MouseEvent evt) {
	 }
	 
	 public void mouseClicked(MouseEvent evt) {
	 }
	 
	 public void mouseReleased(MouseEvent evt) {
	 }
	 
	 /**
	  * Shows the tooltip in both summary and yearly modes, but only while the pointer is between
	  * the header and footer bands and over a valid plan year; anywhere else it is hidden.
	  */
	 public void mouseMoved(MouseEvent e) {
		 
		 int x = e.getX();
		 int y = e.getY();
		 Point p = e.getPoint();
		 Dimension areaSize = getSize();
		 int yMax = areaSize.height;
	   int graphHeaderSize = scale (50);   //space at the top of the graph area
	   int graphFooterSize = scale (50); //space at the bottom of the graph area   
	             
	   int plotHeight = yMax - graphHeaderSize - graphFooterSize;
	                   
		 if (sim == null || !paintEnabled) { 
			 toolTip.setVisible(false);
			 return;
		 }
		 	 
		if (sim.outputValid == false) { 
			 toolTip.setVisible(false);
			 return;
		 }
		
	    // calculated the selected year based on the x co-ordinate of the mouse cursor
        int year = ((x - scale (X_START)) / (scale (BAR_GAP) + barWidth))+1;
        // Plan year from x, computed the same way as in mousePressed.
        if (y > graphHeaderSize && y < yMax-graphFooterSize && year >=1 && year <= sim.yearsInPlan) {
    		NumberFormat df =NumberFormat.getCurrencyInstance();
    		// Format as whole dollars
    		df.setMinimumFractionDigits(0);
    		df.setMaximumFractionDigits(0);

    		String yearStr = Integer.toString(year+rg.startYear-1)+ " (Age: "+ Integer.toString(sim.currentAge+year-1) + ")";
    		double val=sim.yearlyOutputs[year].medianTaxableBalance+sim.yearlyOutputs[year].medianTaxDeferredBalance+sim.yearlyOutputs[year].medianTaxFreeBalance;
    		double top10Val=sim.yearlyOutputs[year].topNPercentBalance;
    		double bottom10Val=sim.yearlyOutputs[year].topNPercentBalance;
    		// HTML in a JLabel, with the font size run through scale() so the tooltip text grows
    		// with the display scale.
    		String s =  "<html><div style=\"font-size: " + scale (12) + "pt;\"><b>"+"Year: "+yearStr+"</b>";
    		s+=  	      "<br><table cellpadding=\"0px\" cellspacing=\"0px\" style=\"margin: 3px;\">";
    		s+=  						  "<tr><td style=\"text-align: right;\">Taxable portfolio value: </td><td  style=\"text-align: right;\">" + df.format(sim.yearlyOutputs[year].medianTaxableBalance) + "</td></tr>";
    		s+=  						  "<tr><td style=\"text-align: right;\">Deferred portfolio value: </td><td  style=\"text-align: right;\">"  + df.format(sim.yearlyOutputs[year].medianTaxDeferredBalance) + "</td></tr>";
    		s+=  						  "<tr><td style=\"text-align: right;\">Tax-free portfolio value: </td><td  style=\"text-align: right;\">" + df.format(sim.yearlyOutputs[year].medianTaxFreeBalance) + "</td></tr>";
    		s+=  						  "<tr><td style=\"text-align: right;\">Total:</td><td  style=\"margin-left:3px;text-align: right;\">" + df.format(val)+ "</td></tr>";
    		s+=                             "<tr><td style=\"text-align: right;\">&nbsp;</td><td  style=\"margin-left:3px;text-align: right;\">" + "&nbsp;</td></tr>";
    		s+=  						  "<tr><td style=\"text-align: right;\">Top 10% value: </td><td  style=\"text-align: right;\">" + df.format(sim.yearlyOutputs[year].topNPercentBalance) + "</td></tr>";
    		s+=  						  "<tr><td style=\"text-align: right;\">Bottom 10% value: </td><td  style=\"text-align: right;\">" + df.format(sim.yearlyOutputs[year].bottomNPercentBalance) + "</td></tr>";
    		s+=  						  "</table></div>";
    		
    		label.setText(s);
        	// pack sizes the window to the new HTML before getHeight is read below to place it.
        	toolTip.pack();
        	 
        	toolTip.setVisible(true);
         	// Converts p in place from panel coordinates to screen coordinates, so the window sits
         	// 15 scaled pixels above the pointer.
         	SwingUtilities.convertPointToScreen(p, this);
          	toolTip.setLocation(p.x, p.y - toolTip.getHeight() -scale(15));
        } else {
        	   toolTip.setVisible(false);
        }
	 }

	 /**
	  * Works like mousePressed, but repaints only when the year under the pointer changes, not on
	  * every drag event.
	  */
	 public void  mouseDragged(MouseEvent evt) {
			// Update display year when user drags mouse across the bar graph
			int x = evt.getX();
			int y = evt.getY();
		    toolTip.setVisible(false);
			if (sim == null || !paintEnabled) return;
			if (sim.outputValid == false || rg.showYearlyResults == false) return;
    	
			// calculated the selected year based on the x co-ordinate of the mouse cursor
			int year = ((x - scale (X_START)) / (scale (BAR_GAP) + barWidth))+1;
			if (year >=1 && year <= sim.yearsInPlan && year != rg.displayYear) {
				rg.displayYear = year;
				rg.repaint();
			} 
		 }
	 
	    
	    //
	    // For summary text output on right side panel
	    //
		private void showSummaryInfo() {
			// Fills the seven rows with whole-plan figures. Rows 1, 2, 5 and 7 change wording and
			// font by goal-seek mode, and row 7 also by whether back-to-work is in play.
			RetirementSim rs = sim;
			
			// This method should never be called with a null sim 
			// since the calling method checks sim and sim.outputValid first
			if (sim == null || !paintEnabled) return;
			if (sim.outputValid == false) return;
			    
			double startingPortfolioValue = rs.getStartingPortfolioValue();
			double endingPortfolioValue = rs.getTotalPortfolioValue(rs.yearsInPlan);
			double retirementStartPortfolioValue = rs.getPortfolioValueAtRetirement();
			double initialWithdrawalAmount = rs.getInitialWithdrawalAmount();
			double returnAvg = rs.yearlyInputs[rs.retirementStartYear].ReturnAvg;
			double returnStdev = rs.yearlyInputs[rs.retirementStartYear].ReturnStdev;
			double initialWithdrawalPercent = rs.getInitialWithdrawalPercent();
			double endingWithdrawal = rs.getEndingWithdrawalAmount();
			double endingWithdrawalPercent = rs.getEndingWithdrawalPercent();
		
		    NumberFormat cf = NumberFormat.getCurrencyInstance();
		    cf.setMinimumFractionDigits(0);
		    cf.setMaximumFractionDigits(0);
		    NumberFormat pf = NumberFormat.getPercentInstance();
		    pf.setMinimumFractionDigits(1);
		    
			// Both fonts derive from the row-1 labels' current fonts, so they keep the size set in
			// initResultsGraph.
			Font normalFont = rg.panelLine1Txt.getFont().deriveFont(Font.PLAIN);
			Font boldFont = rg.panelLine1Val.getFont().deriveFont(Font.BOLD);

			
		    if (sim.gsMode == RetirementSim.GOAL_SEEK_MODE_PORTFOLIO_VALUE) {
		    	// In portfolio-value goal-seek mode, row 1 is blank and row 2 shows the goal-seek
		    	// result in bold.
		    	setText(rg.panelLine1Txt, rg.panelLine1Val, " ", " ", normalFont);
		        setText(rg.panelLine2Txt, rg.panelLine2Val, "Goal-Seek Portfolio Value: ", 
		          cf.format(retirementStartPortfolioValue), boldFont);
		    }
		    else {
		      if (sim.gsMode == RetirementSim.GOAL_SEEK_MODE_ANNUAL_SAVINGS) {
		        setText(rg.panelLine1Txt, rg.panelLine1Val, "Goal-Seek Annual Savings: ",
		          cf.format(rs.yearlyInputs[1].NewTaxableInvestment), boldFont);
			setText(rg.panelLine2Txt, rg.panelLine2Val, "Portfolio Value at Retirement: ",
		          cf.format(retirementStartPortfolioValue), normalFont);
		      }
		      else {
			setText(rg.panelLine1Txt, rg.panelLine1Val, "Initial Portfolio Value: ",
		          cf.format(startingPortfolioValue), normalFont);
			setText(rg.panelLine2Txt, rg.panelLine2Val, "Portfolio Value at Retirement: ",
		          cf.format(retirementStartPortfolioValue), normalFont);
		      }
		    }
		    
		    // The four-argument setText changes only the text, so this row keeps whatever font and
		    // color it was last given.
		    setText(rg.panelLine3Txt, rg.panelLine3Val, "Median Ending Portfolio Value: ",
		      cf.format(endingPortfolioValue));
			
		    
			setText(rg.panelLine4Txt, rg.panelLine4Val, "Withdrawal Rate Range: ", 
		      sim.getWithdrawalRateRangeString());
			// Applied after setText, so only the value in row 4 is bold and its label keeps its
			// font.
			rg.panelLine4Val.setFont(boldFont);

		    String str = "";
		    // The percentage is appended only when it is nonzero, giving text such as "$40,000
		    // (4.0%)".
		    if (initialWithdrawalPercent != 0) str = " (" + pf.format(initialWithdrawalPercent) + ")";
		    if (sim.gsMode==RetirementSim.GOAL_SEEK_MODE_WITHDRAWAL) {
			setText(rg.panelLine5Txt, rg.panelLine5Val, "Goal-Seek Withdrawal: ",
		          cf.format(initialWithdrawalAmount) + str, boldFont);
		    }
		    else {
			setText(rg.panelLine5Txt, rg.panelLine5Val, "Initial Withdrawal: ", 
		          cf.format(initialWithdrawalAmount) + str, normalFont);
		    }
		    NumberFormat pf2 = NumberFormat.getPercentInstance();
		    pf2.setMinimumFractionDigits(0);
		    
		    DecimalFormat df2 = new DecimalFormat("###,###,###,###"); 
		    double lowestPPMaintained  = sim.lowestMedianPPMaintained;
		    // The lowest value is scaled by 100 and shown as a whole number, and the highest is
		    // shown as a percent: 0.85 and 1.0 give "85-100%".
		    String PPMaintained   = df2.format(lowestPPMaintained*100)  + "-"+ pf2.format(sim.highestMedianPPMaintained);
		    
		  setText(rg.panelLine6Txt, rg.panelLine6Val, "Percent of Expenses Funded: ",
		      PPMaintained);
		      	    
		    if (sim.gsMode==RetirementSim.GOAL_SEEK_MODE_RETURN) {
				setText(rg.panelLine7Txt, rg.panelLine7Val, "Goal-Seek Portfolio Return: ",
			      pf.format(returnAvg) + " (" + pf.format(returnStdev) + ")", boldFont);
		    }
		    else {
		      // When btwMaxYear is 0, row 7 shows the median ending withdrawal; otherwise it shows
		      // the back-to-work probability in bold.
		      if (sim.btwMaxYear == 0) {
		        str = "";
		        if (endingWithdrawalPercent != 0) str = " (" + pf.format(endingWithdrawalPercent) + ")";
			setText(rg.panelLine7Txt, rg.panelLine7Val, "Median Ending Withdrawal: ", 
		          cf.format(endingWithdrawal) + str, normalFont);
		      }
		      else {
		        setText(rg.panelLine7Txt, rg.panelLine7Val, "Back-to-work Probability: ",
		          pf.format(sim.probabilityOfBackToWork), boldFont);
		      }
		    }
		}
		
		/**
		 * Fills the seven rows for one plan year. Row 1 names the year and age, rows 2 to 6 show
		 * that year's balance, new investment, expenses, income and withdrawal, and row 7 shows
		 * expenses funded from retirement on.
		 */
		private void showYearlyInfo(int year) {
			
			NumberFormat cf = NumberFormat.getCurrencyInstance();
		    cf.setMinimumFractionDigits(0);
		    cf.setMaximumFractionDigits(0);
		    NumberFormat pf = NumberFormat.getPercentInstance();
		    pf.setMinimumFractionDigits(1); 
			
			if (sim == null || !paintEnabled) return;
			if (sim.outputValid == false) return;
			
		    Font boldFont = rg.panelLine1Txt.getFont().deriveFont(Font.BOLD);
		    Font plainFont = rg.panelLine1Txt.getFont().deriveFont(Font.PLAIN);
		    
		    String str1 = "Year: ";
		    if (year == sim.retirementStartYear) 
		          str1 = "Retirement Start Year: ";
		    
		    setText(rg.panelLine1Txt, rg.panelLine1Val, str1, 
		    		Integer.toString(year+rg.startYear-1)+ " (Age: "+ Integer.toString(sim.currentAge+year-1) + ")",
		    		boldFont);
               
		    RetirementSim.YearlyOutputs simOutput = sim.yearlyOutputs[year];
		    RetirementSim.YearlyInputs simInput = sim.yearlyInputs[year];

		    // portfolio value of the previous year, used for the withdrawal percentage
		    double portfolioValueLastYr;
		    // Year 1 has no prior year, so its own value stands in as the base for the withdrawal
		    // percentage.
		    if (year > 1)
		      portfolioValueLastYr =sim.getTotalPortfolioValue(year-1);
		    else
		      portfolioValueLastYr =sim.getTotalPortfolioValue(year);

		    // ------------------
		    // line 1 - Portfolio Value
		    // ------------------
			setText(rg.panelLine2Txt, rg.panelLine2Val, "Median Portfolio Value: ",
		      cf.format(sim.getTotalPortfolioValue(year)));

		    // ------------------
		    // line 2 - New Investment
		    // ------------------
		    double val = simInput.NewTaxableInvestment +simInput.NewTaxDeferredInvestment +simInput.NewTaxFreeInvestment;
			setText(rg.panelLine3Txt, rg.panelLine3Val, "New Investment: ",
		      cf.format(val));

		    // ------------------
		    // line 3 - Planned expenses
		    // ------------------
			setText(rg.panelLine4Txt, rg.panelLine4Val, "Planned Expenses: ",
		      cf.format(simInput.SpendingRequested),plainFont);

		    // ------------------
		    // line 4 - Income Received
		    // ------------------
		    val = simInput.ExtraTaxableIncome +simInput.ExtraTaxFreeIncome;
			setText(rg.panelLine5Txt, rg.panelLine5Val, "Income Received: ",
		      cf.format(val));
		       
		    // ------------------
		    // line 5 - Withdrawal
		    // ------------------
		    val = simOutput.medianWithdrawal + simOutput.medianRMDTaxes;
		    String str = "";
		    // Skipped when either the base or the withdrawal is zero, which avoids a division by
		    // zero. 40,000 against 1,000,000 gives " (4.0%)".
		    if (portfolioValueLastYr != 0 && val != 0) str = " (" + pf.format(val / portfolioValueLastYr) + ")";
			setText(rg.panelLine6Txt, rg.panelLine6Val,
		      "Median Withdrawal: ", cf.format(val) + str);

		    // ------------------
		    // line 6 - Expenses Purchasing Power
		    // ------------------
		    if (year < sim.retirementStartYear) {
				// Before retirement, row 7 is blank.
				setText(rg.panelLine7Txt, rg.panelLine7Val, " ", " ");
		    }
		    else {
		      // Below the fail level, the row turns bold red. Otherwise it is set back to plain
		      // black, which also clears any earlier red.
		      if (simOutput.medianPercentPPMaintained < PP_PERCENT_FAIL_LEVEL) {
				setText(rg.panelLine7Txt, rg.panelLine7Val, "Median Expenses Funded: ",
		          pf.format(simOutput.medianPercentPPMaintained), boldFont, Color.RED);
		      }
		      else {
				setText(rg.panelLine7Txt, rg.panelLine7Val,
		          "Median Expenses Funded: ", pf.format(simOutput.medianPercentPPMaintained), plainFont, Color.BLACK);
		      }
		    }
		}
		

		/**
		 * Clears only the text; fonts and colors stay as they were last set.
		 */
		private void clearRightPanelText() {
	    	setText(rg.panelLine1Txt, rg.panelLine1Val, "", "");
	    	setText(rg.panelLine2Txt, rg.panelLine2Val, "", "");
	    	setText(rg.panelLine3Txt, rg.panelLine3Val, "", "");
	    	setText(rg.panelLine4Txt, rg.panelLine4Val, "", "");
	    	setText(rg.panelLine5Txt, rg.panelLine5Val, "", "");
	    	setText(rg.panelLine6Txt, rg.panelLine6Val, "", "");
	    	setText(rg.panelLine7Txt, rg.panelLine7Val, "", "");
		}
		
		
		/**
		 * Three overloads: this one sets text, font and color on both labels, the next sets text
		 * and font, and the last sets text only.
		 */
		private void setText( JLabel c1, JLabel c2, String label, String value, Font font, Color fontColor) {
		  c1.setText(label);
		  c1.setForeground( fontColor );
		  c1.setFont(font);
		 
		  c2.setText(value);
		  c2.setForeground( fontColor );
		  c2.setFont(font);
		}
		private void setText( JLabel c1, JLabel c2, String label, String value, Font font) {
			  c1.setText(label);
			  c1.setFont(font);
			 
			  c2.setText(value);
			  c2.setFont(font);
			}
		private void setText( JLabel c1, JLabel c2, String label, String value) {
			  c1.setText(label);
			 
			  c2.setText(value); 
			}
		 
                
                
		// Test code for pie chart.
		private void paintPieChart(Graphics g) {
                    int startAngle = 0;
                    int vals[] = {10, 20, 30, 20, 20};
                    Color[] myColor = {Color.red, Color.blue, Color.yellow, Color.magenta, Color.cyan};
                    

                    Graphics2D g2d = (Graphics2D) g;

                    for (int i = 0; i < vals.length; i++) {
                        int degreeIncrement = (int) (vals[i] / 100d * 360);

                        g2d.setPaint(myColor[i]);
                        g2d.fill(new Arc2D.Double(0+20, 0+50, 300, 300, startAngle, degreeIncrement, Arc2D.PIE));
                        startAngle += degreeIncrement;
                    }
		    
		}
	}
	 
	
	//---------------
	// Stoplight Panel
	//---------------
	private class StopLightPanel extends JPanel {
		/**
		 * Shows the stoplight together with the probability of success and the average shortfall,
		 * drawn directly with Graphics2D at scaled offsets.
		 */
		RetirementSim sim;
		private boolean paintEnabled;
		
		/**
		 * Unscaled size; the constructor scales it for the preferred size.
		 */
		static final int TOTAL_DRAW_WIDTH = 270;  
		static final int TOTAL_DRAW_HEIGHT = 75;
		
		public StopLightPanel(RetirementSim _sim) {
			paintEnabled = true;
			sim = _sim;
			setPreferredSize(new Dimension (scale (TOTAL_DRAW_WIDTH), scale (TOTAL_DRAW_HEIGHT))); 
			setVisible (true);
		}
		
		public void setPaintEnabled(boolean _paintEnabled) {
			paintEnabled = _paintEnabled;
		}
		
		public void setSim (RetirementSim newSim) {
			sim = newSim;
		}
		
		/**
		 * With no sim, painting disabled, or invalid output, only the cleared background is drawn.
		 */
		@Override
		public void paint(Graphics g) { 
		       super.paint(g); //clears the window
		       Graphics2D g2d = (Graphics2D)g;
		       
				if (sim == null || !paintEnabled) return;
		    	
				if (sim.outputValid == false) return;
				
				int xStart = 1;
				int yStart = 1; 
				
				paintStopLight(g, xStart, yStart);
				
			    // ------- show prob of success -----------
				g2d.setPaint(Color.BLACK);
				g2d.setFont( ScaleDPI.font( ResultsGraph.this.displayScale, g2d.getFont(), 18, Font.BOLD) );
				NumberFormat pf1 =NumberFormat.getPercentInstance();
				pf1.setMinimumFractionDigits(0);
				double probabilityOfSuccess = sim.probabilityOfSuccess;
				// Caps the displayed probability at .994 whenever there is any shortfall, so the
				// whole-percent format shows 99% instead of rounding 0.997 up to 100%.
				if (probabilityOfSuccess > .994 && sim.averageShortfallPercent != 0) 
				  probabilityOfSuccess = .994;
				g2d.drawString("Probability of Success",xStart + scale(37) , yStart+scale(14) );
				String ProbabilityOfSuccess = pf1.format(probabilityOfSuccess);
				g2d.drawString(ProbabilityOfSuccess,xStart + scale(109) , yStart+scale(39) );
				
			    // ------- show average shortfall -----------
				g2d.setFont( ScaleDPI.font( ResultsGraph.this.displayScale, g2d.getFont(), 14, Font.PLAIN) );
				NumberFormat pf2 =NumberFormat.getPercentInstance();
				pf2.setMinimumFractionDigits(0);
				// Shown as a whole percent, so 0.123 appears as 12%.
				String avgShortfall = "Average Spending Shortfall: " + pf2.format(sim.averageShortfallPercent);
				g2d.drawString(avgShortfall, xStart + scale(35) , yStart+scale(59));
		}
		
		/**
		 * Red if either the probability of success or the lowest median purchasing power is under
		 * its fail level, yellow if either is under its warn level, otherwise green. For example,
		 * a probability of 0.92 with purchasing power 0.80 clears both fail levels but not the
		 * purchasing-power warn level, so the light is yellow.
		 */
		private void paintStopLight(Graphics g, int _xStart, int _yStart) {

			// With no plan years, the light is skipped, but paint still draws the text.
			if (sim.yearsInPlan == 0) return;
			
			// Constants
			final int FAILURE_RED_LIGHT = 0;
			final int WARNING_YELLOW_LIGHT = 1;
			final int SUCCESS_GREEN_LIGHT = 2;
			
			final int BULB_SIZE = 14;
			final int BULB_SPACER = 1;
			
			int yStart = scale ( 5 ) + _yStart;
			int xStart = scale ( 5 ) + _xStart; 
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                         RenderingHints.VALUE_ANTIALIAS_ON); 
			
			double PercentPPMaintained = sim.lowestMedianPPMaintained;   
			double ProbabilityOfSuccess = sim.probabilityOfSuccess;
			
			int stopLight;
			if (ProbabilityOfSuccess < PROB_SUCCESS_FAIL_LEVEL || PercentPPMaintained < PP_PERCENT_FAIL_LEVEL) {
				stopLight=FAILURE_RED_LIGHT;
			}
			else if (ProbabilityOfSuccess < PROB_SUCCESS_WARN_LEVEL || PercentPPMaintained < PP_PERCENT_WARN_LEVEL) {
				stopLight=WARNING_YELLOW_LIGHT;
			}
			else stopLight=SUCCESS_GREEN_LIGHT;
		    
			
			// draw container
			g2d.setPaint(Color.YELLOW);
	 		// The housing is one bulb plus two spacers wide and three bulbs plus four spacers
	 		// tall, 16 by 46 before scaling.
	 		g2d.fill(new Rectangle2D.Double(xStart, yStart, scale ( BULB_SIZE + (2 * BULB_SPACER) ), scale ( 3 * BULB_SIZE + (4 * BULB_SPACER)  ) ));

	 		// draw circles
	 		g2d.setPaint(Color.BLACK); 
	 		// Three black bulbs stacked top to bottom, one scaled BULB_SIZE + BULB_SPACER apart.
	 		// The spacer offset from the housing edge is not scaled.
	 		g2d.fill(new Ellipse2D.Double(xStart + BULB_SPACER, 				  yStart+BULB_SPACER, 	              scale ( BULB_SIZE ) , scale ( BULB_SIZE ) ));
	 		g2d.fill(new Ellipse2D.Double(xStart + BULB_SPACER,               yStart + BULB_SPACER + scale ( BULB_SIZE+BULB_SPACER ), 				scale ( BULB_SIZE ) , scale ( BULB_SIZE ) ));
	 		g2d.fill(new Ellipse2D.Double(xStart + BULB_SPACER,               yStart + BULB_SPACER + scale ( 2 * (BULB_SIZE+BULB_SPACER) ), 				scale ( BULB_SIZE ) , scale ( BULB_SIZE ) ));
	 		// The lit bulb is painted over its black circle, inset by one scaled pixel: red in the
	 		// top position, yellow in the middle and green at the bottom.
	 		if (stopLight == FAILURE_RED_LIGHT) {
	 			g2d.setPaint(Color.RED);
	 			g2d.fill(new Ellipse2D.Double(xStart+BULB_SPACER+scale ( 1 ), yStart+BULB_SPACER+scale ( 1 ), scale ( BULB_SIZE-2 ) , scale ( 12 ) ));
	 		} 
	 		if (stopLight == WARNING_YELLOW_LIGHT) {
	 			g2d.setPaint(Color.YELLOW);
	 			g2d.fill(new Ellipse2D.Double(xStart+BULB_SPACER+scale ( 1 ), yStart+BULB_SPACER+scale ( 1 ) + scale (BULB_SIZE+1), scale ( 12 ) , scale ( 12 ) ));
	 		}
	 		if (stopLight == SUCCESS_GREEN_LIGHT) {
	 			g2d.setPaint(Color.GREEN); 
	 			g2d.fill(new Ellipse2D.Double(xStart+BULB_SPACER+scale ( 1 ), yStart+BULB_SPACER+scale ( 1 ) + scale (2*(BULB_SIZE+1)), scale ( 12 ) , scale ( 12 ) ));
	 		}
		} 
	}
	
}
