/**
 * Declares loading sequences from parallel source, channel, rank and loop-count arrays,
 * incremental loading, per-slot play and stop, and global playback controls.
 */
public interface Sequencer {

	public void loadSequence(String[] sources, int[] channels,
							 int[] ranks, int[] loopCounts) throws IllegalArgumentException;

	public int loadNext() throws Exception;
	public void play(int slot, boolean rewind);
	public void stop(int slot);
	public void enable();
	public void disable();
	public void pause();
	public void resume();
	public void reset();
	public boolean isActive(int slot);
	public void stopAll();
}
