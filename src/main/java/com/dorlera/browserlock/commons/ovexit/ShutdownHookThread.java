/*
 * When run, writes the JVM-shutdown error code to the exit file only if nothing exists at that
 * path yet. An exit file that was written earlier is left as it is.
 */
package com.dorlera.browserlock.commons.ovexit;

import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.util.OvExitFileUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownHookThread extends Thread{
  private static final Logger LOG = LoggerFactory.getLogger(ShutdownHookThread.class);
  /**
   * Path of the exit file that run checks and may write.
   */
  private final String ovexitFileLocation;

  public ShutdownHookThread(String ovexitFileLocation) {
    this.ovexitFileLocation = ovexitFileLocation;
  }

  @Override
  public void run() {
    if (!Files.exists(Paths.get(ovexitFileLocation))) {
      LOG.info("Shutdown thread to write shutdown file");
      OvExitFileUtil.writeExitCode(ShutdownCode.ERROR_JVM_SHUTDOWN.getNumVal(),
              ovexitFileLocation);
    }
  }
}
