/*
 * Formats exceptions into one-line text for analytics crash reports. getDescription tags uncaught
 * exceptions with "unhandle" and passes them to getThrowableDescription. That method builds the
 * text from getCombinedStackTrace, which splits stack frames into a head part and a tail part.
 * getNormalStackTrace instead gives the standard multi-line printout.
 */
package vn.lanlevia.utils;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

import vn.lanlevia.android.BApplication;

public class MyExceptionParser implements ExceptionParser {

	private BApplication mApp;

	public MyExceptionParser(BApplication application) {
		mApp = application;
	}

	@Override
	public String getDescription(String threadName, Throwable exception) {
		return getThrowableDescription(mApp, threadName, "unhandle", exception);
	}

	public static String getThrowableDescription(BApplication app,
			String threadName, String desc, Throwable ex) {
		// The label and the trace are joined by '>', for example "unhandle>boom,A,Tail:,B,".
		String report = desc + ">" + getCombinedStackTrace(ex);
		Logger.e("Exception", report);
		return report;
	}

	public static String getNormalStackTrace(Throwable ex) {
		StringWriter errors = new StringWriter();
		// This prints the full standard trace, including nested causes.
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * The first frame and every frame mentioning lanlevia go to the head, and the rest go to the
	 * tail. For example, message "boom" with frames A, vn.lanlevia.X, B gives
	 * "boom,A,vn.lanlevia.X,Tail:,B,". A null message is written as "null".
	 */
	public static String getCombinedStackTrace(Throwable ex) {
		StringBuilder headReport = new StringBuilder();
		headReport.append(ex.getMessage());
		headReport.append(',');
		StringBuilder report = new StringBuilder();
		boolean isHead = true;
		StackTraceElement[] elements = ex.getStackTrace();
		for (StackTraceElement element : elements) {
			String desc = element.toString();
			// A frame goes to the tail only if it is not the first frame and does not mention
			// lanlevia or "Caused by".
			if ((isHead == false) && (desc.contains("lanlevia") == false)
					&& (desc.contains("Caused by") == false)) {
				report.append(desc);
				report.append(",");
			} else {
				headReport.append(desc);
				headReport.append(",");
				isHead = false;
			}
		}
		// Only the direct cause is handled, and deeper causes are left out. The head/tail split
		// restarts, so the cause's first frame also goes to the head.
		if (ex.getCause() != null) {
			ex = ex.getCause();
			headReport.append("Cause:," + ex.getMessage() + ",");
			report.append("Cause Tail:,");
			isHead = true;
			elements = ex.getStackTrace();
			for (StackTraceElement element : elements) {
				String desc = element.toString();
				if ((isHead == false) && (desc.contains("lanlevia") == false)
						&& (desc.contains("Caused by") == false)) {
					report.append(desc);
					report.append(",");
				} else {
					headReport.append(desc);
					headReport.append(",");
					isHead = false;
				}
			}
		}
		// With a cause, message "boom" with frames A, B, and cause "io" with frames C, D gives
		// "boom,A,Cause:,io,C,Tail:,B,Cause Tail:,D,".
		return headReport.toString() + "Tail:," + report.toString();

	}
}
