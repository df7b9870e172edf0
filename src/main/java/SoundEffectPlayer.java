/*
 * Plays sounds from resource files through MMAPI Players spread over four channels. loadSequence
 * takes parallel arrays of sources, channel assignments, ranks and loop counts and checks them.
 * loadNext is then called repeatedly, creating one Player per call until it returns 0, and play
 * routes a source to its fixed channel or picks one. channelSounds is shared by play, pause,
 * disable, stopAll and restartResumable. Sources that loop forever are flagged resumable, so
 * resume and enable restart them.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundEffectPlayer implements Sequencer {

    protected String[] sources;
    protected int[] channels;
    protected int[] ranks;
    protected int[] loopCounts;
    protected Player[] players;
    protected boolean[] resumable;
    /**
     * channelSounds[c] is the source index last played on channel c, or -1 if none.
     */
    protected int[] channelSounds;
    /**
     * reservedCounts[c] counts the sources fixed to channel c; dynamic sources skip any channel
     * with a non-zero count.
     */
    protected int[] reservedCounts;

    protected boolean enabled = true;
    protected boolean paused = false;
    protected boolean hasLoops = true;
    protected int nextIndex = 0;

    public SoundEffectPlayer(boolean enabled, boolean flag) {
        this.enabled = enabled;
    }

    public SoundEffectPlayer() {
        this.enabled = true;
    }

    public void loadSequence(String[] sources, int[] channels, int[] ranks, int[] loopCounts) throws IllegalArgumentException {
        this.sources = sources;
        this.channels = channels;
        this.ranks = ranks;
        this.loopCounts = loopCounts;

        // Each optional array must match sources in length; a null array skips its check.
        if (channels != null && sources.length != channels.length ||
            ranks != null && sources.length != ranks.length ||
            loopCounts != null && sources.length != loopCounts.length) {
            throw new IllegalArgumentException("initSoundSettings: lengths of arrays do not match");
        }

        // All four channels start empty (-1); a Player is created for each source only later, one
        // source per loadNext call.
        players = new Player[sources.length];
        resumable = new boolean[sources.length];
        channelSounds = new int[4];
        for (int i = 3; i >= 0; i--) {
            channelSounds[i] = -1;
        }
        hasLoops = loopCounts != null;

        boolean hasDynamic = false;
        boolean hasEmptyChannel = false;
        if (channels != null) {
            reservedCounts = new int[4];
            for (int i = 3; i >= 0; i--) {
                reservedCounts[i] = 0;
            }
            // Channel entries 0-3 reserve that channel and -1 marks a dynamic source; any other
            // value nulls the source, so loadNext skips it and it never plays.
            for (int i = channels.length - 1; i >= 0; i--) {
                if (channels[i] >= 0 && channels[i] < 4) {
                    reservedCounts[channels[i]]++;
                } else if (channels[i] == -1) {
                    hasDynamic = true;
                } else {
                    // This writes into the caller's array, since sources is stored as passed.
                    sources[i] = null;
                }
            }
            for (int i = 3; i >= 0; i--) {
                if (reservedCounts[i] == 0) {
                    hasEmptyChannel = true;
                    break;
                }
            }
            // Dynamic sources need at least one unreserved channel; channels {0, 1, 2, 3, -1}
            // reserves all four and throws. The check also guarantees that play always finds a
            // channel for a dynamic source.
            if (hasDynamic && !hasEmptyChannel) {
                throw new IllegalArgumentException("initSoundSettings: dynamic assignment not possible");
            }
        }
    }

    /**
     * Returns 0 once every source has been visited and 1 otherwise, including for skipped null
     * sources, so callers loop until it returns 0.
     */
    public int loadNext() throws Exception {
        final int idx = nextIndex++;
        if (idx >= sources.length) {
            return 0;
        }
        final String src = sources[idx];
        if (src == null) {
            return 1;
        }

        String mime;
        // The extension is taken from the last dot and lowercased, so SE.WAV maps like se.wav; a
        // name with no dot makes substring throw.
        final String ext = src.substring(src.lastIndexOf('.')).toLowerCase();

        if (ext.equals(".mid")) {
            mime = "audio/midi";
        } else if (ext.equals(".mmf") || ext.equals(".spf")) {
            mime = "application/x-smaf-phrase";
        } else if (ext.equals(".mp3")) {
            mime = "audio/mpeg";
        } else if (ext.equals(".amr")) {
            mime = "audio/amr";
        } else if (ext.equals(".wav")) {
            mime = "audio/x-wav";
        } else if (ext.equals(".awb")) {
            mime = "audio/amr-wb";
        } else {
            throw new Exception(new StringBuffer().append("initNextSound: Unsupported sound type: ").append(ext).toString());
        }

        players[idx] = Manager.createPlayer(getClass().getResourceAsStream(src), mime);
        // A count of 0 means loop forever (-1 to MMAPI), counts above 1 are passed on, and any
        // other value keeps the default single play.
        if (loopCounts != null) {
            if (loopCounts[idx] == 0) {
                players[idx].setLoopCount(-1);
            } else if (loopCounts[idx] > 1) {
                players[idx].setLoopCount(loopCounts[idx]);
            }
        }
        return 1;
    }

    /**
     * Plays source idx; rewind set rewinds it to the start first. The call does nothing while paused
     * or before the source is loaded, and all playback errors are swallowed.
     */
    public void play(int idx, boolean rewind) {
        if (!paused && players[idx] != null) {
            int target = channels != null ? channels[idx] : -1;
            if (target == -1) {
                int emptySlot = -1;
                int lowestPriority = -1;
                // Channels are scanned from 3 down to 0. A channel already holding this source is
                // reused at once. Otherwise the lowest-numbered idle channel wins, and failing
                // that the playing channel with the lowest rank, or without ranks the
                // lowest-numbered playing one. For example, idle channels 2 and 0 give 0.
                for (int i = 3; i >= 0; i--) {
                    if (reservedCounts != null && reservedCounts[i] != 0) {
                        continue;
                    }
                    if (channelSounds[i] == idx) {
                        target = i;
                        break;
                    } else if (channelSounds[i] != -1 && players[channelSounds[i]].getState() == Player.STARTED) {
                        if (ranks == null || lowestPriority == -1 || ranks[channelSounds[i]] < ranks[channelSounds[lowestPriority]]) {
                            lowestPriority = i;
                        }
                    } else {
                        emptySlot = i;
                    }
                }
                if (target == -1) {
                    target = emptySlot != -1 ? emptySlot : lowestPriority;
                }
            }

            int currentPlaying = channelSounds[target];
            try {
                // A lower-ranked sound never cuts off a higher-ranked one that is playing; without
                // ranks the new sound takes the channel.
                if (currentPlaying != -1 &&
                    players[currentPlaying].getState() == Player.STARTED &&
                    ranks != null && ranks[idx] < ranks[currentPlaying]) {
                    return;
                }
                if (currentPlaying != -1 && idx != currentPlaying) {
                    // stop is retried up to ten times, and the old source loses its resumable flag
                    // so it is not restarted later.
                    for (int retries = 9; retries >= 0; retries--) {
                        try {
                            players[currentPlaying].stop();
                            resumable[currentPlaying] = false;
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
                // Rewinding stops the player, realizes it and seeks to 0; a failed seek is ignored
                // and the start below still runs.
                if (rewind) {
                    players[idx].stop();
                    players[idx].realize();
                    try {
                        players[idx].setMediaTime(0L);
                    } catch (Exception e) {
                    }
                }
                // While disabled, the channel is still claimed and the loop flag still set, so a
                // looping sound starts once enable is called.
                if (enabled) {
                    players[idx].start();
                }
                channelSounds[target] = idx;
                if (hasLoops && loopCounts[idx] == 0) {
                    resumable[idx] = true;
                }
            } catch (Exception e) {
            }
        }
    }

    public void enable() {
        enabled = true;
        if (!paused) {
            restartResumable();
        }
    }

    /**
     * Stops every channel but, unlike stopAll, keeps the resumable flags so enable can restart
     * looping sounds.
     */
    public void disable() {
        enabled = false;
        if (channelSounds != null) {
            for (int i = 3; i >= 0; i--) {
                if (channelSounds[i] != -1) {
                    try {
                        if (hasLoops && loopCounts[channelSounds[i]] == 0) {
                            players[channelSounds[i]].stop();
                        } else {
                            players[channelSounds[i]].stop();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public void pause() {
        paused = true;
        // Stops the channels only when enabled; resume later restarts the sounds flagged
        // resumable.
        if (channelSounds != null && enabled) {
            for (int i = 3; i >= 0; i--) {
                if (channelSounds[i] != -1) {
                    try {
                        players[channelSounds[i]].stop();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public void resume() {
        paused = false;
        if (enabled) {
            restartResumable();
        }
    }

    public void stopAll() {
        for (int i = 3; i >= 0; i--) {
            if (channelSounds[i] != -1) {
                try {
                    players[channelSounds[i]].stop();
                } catch (Exception e) {
                }
            }
        }
        // Clearing every resumable flag keeps resume and enable from restarting anything stopped
        // here.
        for (int i = resumable.length - 1; i >= 0; i--) {
            resumable[i] = false;
        }
    }

    private void restartResumable() {
        if (!hasLoops) {
            return;
        }
        if (channelSounds != null) {
            for (int i = 3; i >= 0; i--) {
                if (channelSounds[i] != -1 && resumable[channelSounds[i]]) {
                    try {
                        players[channelSounds[i]].start();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Stops every loaded Player, not only those on a channel, and clears their flags;
     * channelSounds keeps its entries.
     */
    public void reset() {
        for (int i = players.length - 1; i >= 0; i--) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                    resumable[i] = false;
                } catch (Exception e) {
                }
            }
        }
        paused = false;
    }

    public boolean isActive(int idx) {
        return players[idx] != null && players[idx].getState() == Player.STARTED;
    }

    /**
     * Out-of-range or unloaded indices are ignored. Clearing resumable first keeps a looping sound
     * from coming back on resume.
     */
    public void stop(int idx) {
        if (idx < 0 || idx >= players.length || players[idx] == null) {
            return;
        }
        resumable[idx] = false;
        try {
            players[idx].stop();
        } catch (Exception e) {
        }
    }
}
