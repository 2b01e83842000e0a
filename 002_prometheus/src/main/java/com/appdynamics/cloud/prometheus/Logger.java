package com.appdynamics.cloud.prometheus;

/**
 * Simple Logging Class
 */
public class Logger {

    /**
     * Every message is prefixed with this value; neither constructor assigns the clazzName
     * argument to it, so all Logger instances print this same prefix.
     */
    String clazzName = "AppD-Prometheus-Service";
    /**
     * Only debug() and carriageReturnDebug() consult this flag; error, info and the banner always
     * print.
     */
    boolean debug = false;


    /**
     * Standard Constructor to log with debug
     *
     * @param clazzName  String class name for logging
     * @param debug      Boolean for activating / deactivating debug
     */
     public Logger(String clazzName, boolean debug)
     {
         // Only the debug flag is stored; the clazzName parameter is ignored, so the field default
         // above stays the prefix.
         this.debug = debug;
     }


    /**
     * Standard Constructor to log without debug
     *
     * @param clazzName  String class name for logging
     */
    public Logger(String clazzName)
    {

    }


    /**
     * Method to log error message
     *
     * @param msg  String message to log as error
     * @param ex   Exception whose stack trace is printed, may be null
     */
    public void error(String msg, Exception ex) {
        // The message goes to standard output, while printStackTrace writes to standard error, so
        // the two can interleave out of order in a combined console.
        log(clazzName + "|ERROR|" + msg);
        // A null exception logs only the message line, with no stack trace.
        if (ex != null) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to log error message
     *
     * @param msg  String message to log as error
     */
    public void error(String msg) {
        log(clazzName + "|ERROR|" + msg);
    }

    /**
     * Method to log info message
     *
     * @param msg  String message to log as info
     */
    public void info(String msg) {
        log(clazzName + "|INFO|" + msg);
    }

    /**
     * Method to log debug message. Will only log if debug is enabled
     *
     * @param msg  String message to log as debug
     */
    public void debug(String msg) {
        // When debug is false the message string is still built by the caller; only the output is
        // skipped.
        if (debug){
            log(clazzName + "|DEBUG|" + msg);
        }
    }

    /**
     * Method to log a carriage return only if debug is on
     */
    public void carriageReturnDebug() {
        if (debug) {
           // Printing an empty string with println emits just the platform line separator, giving
           // one blank line.
           System.out.println("");
        }
    }

    /**
     * Method to log a carriage return
     */
    public void carriageReturn() {
           System.out.println("");
    }

    /**
     * Helper method that writes the message to standard output
     *
     * @param msg  String message to log
     */
    public void log(String msg) {
        // Output format is "prefix|LEVEL|message", for example
        // "AppD-Prometheus-Service|INFO|started", with no timestamp.
        System.out.println(msg);
    }

    /**
     * Method to output the banner
     */
    public void printBanner(boolean printBanner) {
      // The flag lets callers disable the banner without a branch of their own; false prints
      // nothing at all.
      if (printBanner) {
          // Four blank lines before and after set the banner apart from surrounding log output.
          carriageReturn();
          carriageReturn();
          carriageReturn();
          carriageReturn();
          // Banner lines are passed to log() directly, so they carry no class-name or level
          // prefix.
          log("           ####################################################################################################################################################################################################################  ");
          log("                                                                                                                                                                                                                                 ");
          log("                                                                                                                                                                                                                                 ");
          log("                %%%%%%%          %%%%%%%%%%%%%%%     %%%%%%%%%%%%%%%     %%%%%%%%%%%%%%%     %%%         %%%    %%%%%      %%%          %%%%%%%          %%%           %%%    %%%        %%%%%%%%%%%        %%%%%%%%%%%           ");
          log("               %%%   %%%         %%%          %%%    %%%          %%%    %%%          %%%     %%%       %%%     %%% %%     %%%         %%%   %%%         %%%%         %%%%    %%%      %%%                 %%%                    ");
          log("              %%%     %%%        %%%           %%%   %%%           %%%   %%%           %%%     %%%     %%%      %%%  %%    %%%        %%%     %%%        %% %%       %% %%    %%%     %%%                   %%%                   ");
          log("             %%%       %%%       %%%          %%%    %%%          %%%    %%%            %%%     %%%   %%%       %%%   %%   %%%       %%%       %%%       %%% %%     %% %%%    %%%    %%%                      %%%                 ");
          log("            %%%%%%%%%%%%%%%      %%%%%%%%%%%%%%%     %%%%%%%%%%%%%%%     %%%            %%%       %%%%%         %%%    %%  %%%      %%%%%%%%%%%%%%%      %%%   %%  %%  %%%    %%%    %%%                        %%%               ");
          log("           %%%           %%%     %%%                 %%%                 %%%           %%%         %%%          %%%     %% %%%     %%%           %%%     %%%    %%%%   %%%    %%%     %%%                        %%%              ");
          log("          %%%             %%%    %%%                 %%%                 %%%          %%%          %%%          %%%      %%%%%    %%%             %%%    %%%           %%%    %%%      %%%                       %%%              ");
          log("         %%%               %%%   %%%                 %%%                 %%%%%%%%%%%%%%%           %%%          %%%       %%%%   %%%               %%%   %%%           %%%    %%%        %%%%%%%%%%%   %%%%%%%%%%%%               ");
          log("                                                                                                                                                                                                                                 ");
          log("                                                                                                                                                                                                                                 ");
          log("#######################################################################################################################################################################################################################          ");
          carriageReturn();
          carriageReturn();
          carriageReturn();
          carriageReturn();
    }
  }
}
