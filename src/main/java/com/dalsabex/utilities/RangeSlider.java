package com.dalsabex.utilities;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A horizontal slider with two thumbs: getValue()/setValue() are the lower one,
 * getUpperValue()/setUpperValue() the upper one, and the lower never passes the upper.
 * The upper value is kept as the model's extent above the lower value, so every change
 * fires the slider's own ChangeEvent.
 */
public class RangeSlider extends JSlider
{
   public RangeSlider()
   {
      super(0, 100, 0);
      // The extent spans the whole range, so the upper thumb starts at the maximum: 0 + 100.
      setExtent(getMaximum() - getMinimum());
   }

   @Override
   public void updateUI()
   {
      // Installed here so the two-thumb UI is kept whenever the look and feel is updated.
      setUI(new RangeSliderUI(this));
      updateLabelUIs();
   }

   @Override
   public void setValue(int value)
   {
      int upper = getUpperValue();
      // The lower value is clamped to [minimum, upper]. Value and extent are set in one call, so
      // the upper value stays put: with upper 80, setValue(90) gives lower 80 and extent 0.
      int lower = Math.max(getMinimum(), Math.min(value, upper));
      getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
   }

   public int getUpperValue()
   {
      return getValue() + getExtent();
   }

   public void setUpperValue(int value)
   {
      // The upper value is clamped to [lower, maximum] and stored as the distance above the lower
      // value.
      int upper = Math.max(getValue(), Math.min(value, getMaximum()));
      setExtent(upper - getValue());
   }

   /** Paints a second thumb at the upper value and lets the mouse drag whichever thumb is nearer. */
   private class RangeSliderUI extends BasicSliderUI
   {
      RangeSliderUI(JSlider slider)
      {
         super(slider);
      }

      @Override
      public void paint(Graphics g, JComponent c)
      {
         super.paint(g, c);
         // thumbRect is moved only to paint the second thumb, then restored, so the lower thumb
         // keeps its own rectangle.
         Rectangle lowerThumb = new Rectangle(thumbRect);
         thumbRect.x = xPositionForValue(getUpperValue()) - thumbRect.width / 2;
         paintThumb(g);
         thumbRect.setBounds(lowerThumb);
      }

      @Override
      protected TrackListener createTrackListener(JSlider slider)
      {
         return new TrackListener()
         {
            private boolean draggingUpper;

            @Override
            public void mousePressed(MouseEvent e)
            {
               if (!isEnabled())
                  return;
               int x = e.getX();
               int toLower = Math.abs(x - xPositionForValue(getValue()));
               int toUpper = Math.abs(x - xPositionForValue(getUpperValue()));
               // The nearer thumb is dragged. When the thumbs overlap, pressing right of them
               // takes the upper one and left the lower, so they can be pulled apart.
               draggingUpper = toUpper < toLower || (toUpper == toLower && x > xPositionForValue(getValue()));
               // Listeners see valueIsAdjusting true from press to release.
               setValueIsAdjusting(true);
               // The chosen thumb jumps to the pointer on press.
               mouseDragged(e);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
               if (!isEnabled())
                  return;
               int value = valueForXPosition(e.getX());
               if (draggingUpper)
                  setUpperValue(value);
               else
                  setValue(value);
               repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
               setValueIsAdjusting(false);
            }
         };
      }
   }
}
