// Replacement for the absent mdcpk library: a timer task that reports the JVM heap figures.
package mdcpk.etc;

import java.util.TimerTask;

public class MemoryMonitorTask extends TimerTask
{
	/** Receives byte counts: heap size, used bytes and free bytes. */
	@FunctionalInterface
	public interface Listener
	{
		void onMemory(long heap, long usage, long free);
	}

	private volatile Listener listener;

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Listener l = listener;
		if(l == null)
		{
			return;
		}
		Runtime rt = Runtime.getRuntime();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		l.onMemory(total, total - free, free);
	}
}
