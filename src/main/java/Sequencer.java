public interface Sequencer {

	/**
	 * Loads the parts of a sequence before playback; can throw IllegalArgumentException.
	 */
	public void loadSequence(String[] segments, int[] settings,
							 int[] flags, int[] commands) throws IllegalArgumentException;

	public int nextValue() throws Exception;
	public void setFlag(int slot, boolean value);
	public void select(int slot);
	public void start2();
	public void stop2();
	public void pause();
	public void resume();
	public void reset();
	public boolean isActive(int slot);
	public void update();
}
