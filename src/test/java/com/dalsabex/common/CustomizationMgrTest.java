/*
 * Checks that CustomizationMgr accepts the shipped resources, flags a changed frp.ini as an
 * integrity error, and applies an ini's settings only once the keyfile holds a checksum that
 * matches the current files. The helper copies the shipped banners and keyfile into a temp
 * directory and writes the ini passed to it, so each test changes only the ini or the keyfile. The
 * second test changes static fields of CustomizationMgr, then resets supportEmailAddress and
 * reprocesses the shipped ini in a finally block so that later tests start from the shipped
 * settings.
 */
package com.dalsabex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsabex.utilities.MD5Checksum;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomizationMgrTest
{
   /**
    * The resources the checksum covers. frp.ini must stay first, because the helper's subList(1,
    * ...) skips it and writes the caller's ini in its place.
    */
   static final List<String> CHECKED = List.of("frp.ini", "banner-web.png", "banner-unlicensed.png",
                                               "banner-personal.png", "banner-professional.png", "banner-custom.png");

   @TempDir
   Path dir;

   /** The shipped resources, but for frp.ini, in a class path of their own. */
   ClassLoader resourcesWithIni(String ini) throws Exception
   {
      for (String name : CHECKED.subList(1, CHECKED.size()))
         try (InputStream in = getClass().getClassLoader().getResourceAsStream(name))
         {
            Files.copy(in, dir.resolve(name));
         }
      try (InputStream in = getClass().getClassLoader().getResourceAsStream("keyfile"))
      {
         Files.copy(in, dir.resolve("keyfile"));
      }
      Files.writeString(dir.resolve("frp.ini"), ini);
      // With a null parent the loader delegates only to the bootstrap loader, so every lookup
      // finds the temp copies and never the test class path's frp.ini.
      return new URLClassLoader(new URL[] {dir.toUri().toURL()}, null);
   }

   @Test
   void shippedResourcesPassTheIntegrityCheckAndAChangedIniFailsIt() throws Exception
   {
      assertFalse(CustomizationMgr.checkForJarIntegrityError(getClass().getClassLoader()));
      // Even an ini holding only a comment changes the checksum, so the check reports an error
      // (true).
      assertTrue(CustomizationMgr.checkForJarIntegrityError(resourcesWithIni("<FRPCustomization>\n<!-- -->\n</FRPCustomization>\n")));
   }

   @Test
   void iniFileCustomizesTheProgramOnlyWhenTheKeyfileMatchesIt() throws Exception
   {
      String original = CustomizationMgr.supportEmailAddress;
      ClassLoader loader = resourcesWithIni("<FRPCustomization>\n <String name=\"supportEmailAddress\" value=\"help@planner.example\"/>\n</FRPCustomization>\n");
      try
      {
         // The keyfile copied by the helper still holds the shipped checksum, which no longer
         // matches this ini, so the setting must stay unapplied.
         CustomizationMgr.processIniFile(loader);
         assertEquals(original, CustomizationMgr.supportEmailAddress);

         String checksum = MD5Checksum.getMD5Checksum(loader, new ArrayList<>(CHECKED), "This software is protected by copyright law.");
         // The keyfile's first line is the checksum of the current files. Its second line is the
         // build date, which the next processIniFile copies into VersionHistory.buildDate.
         Files.writeString(dir.resolve("keyfile"), checksum + "\nDecember 10, 2026\n");
         CustomizationMgr.processIniFile(loader);
         assertEquals("help@planner.example", CustomizationMgr.supportEmailAddress);
         assertEquals("December 10, 2026", VersionHistory.buildDate);
      }
      finally
      {
         CustomizationMgr.supportEmailAddress = original;
         CustomizationMgr.processIniFile(getClass().getClassLoader());
      }
   }
}
