/*
 * Runs media player work on its own thread, one step about every 10 ms. Each pass checks one of
 * Game's players in round-robin order through the shared Game.playerIndex and hands it to
 * Game.finishPlayer when it has finished. It then carries out at most one queued start or stop
 * request from a ring of 10 slots. enqueue and the consuming block lock the same monitor, so head
 * and count stay consistent between callers and this thread. Failures from the player calls are
 * swallowed.
 */
import javax.microedition.media.Player;

final class PlayerQueue
        implements Runnable {

        private Player[] players = new Player[10];
    private int[] actions = new int[10];
    private int head = 0;
    private int count = 0;

    public final void run() {
        for (;;) {
            if (Game.getPlayers() != null) {
                if (Game.getPlayers()[Game.playerIndex] != null) {
                    try {
                        int state = Game.getPlayers()[Game.playerIndex].getState();
                        long mediaTime;
                        // a started player whose media time is back at the start has finished
                        if (state == Player.STARTED) {
                            mediaTime = Game.getPlayers()[Game.playerIndex].getMediaTime();
                            if ((mediaTime == 0) || (mediaTime == Player.TIME_UNKNOWN)) {
                                Game.finishPlayer(Game.playerIndex);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Advances to the next player on every pass, even when the current one is null or
                // threw.
                Game.playerIndex = ((Game.playerIndex + 1) % Game.getPlayers().length);
            }

            synchronized (this) {
                if (this.count > 0) {
                    Player player = this.players[this.head];
                    try {
                        // 2 = start, 3 = stop and rewind
                        switch (this.actions[this.head]) {
                            case 2:
                                player.start();
                                break;
                            case 3:
                                if (player.getState() == Player.STARTED) {
                                    player.stop();
                                }
                                player.setMediaTime(0L);
                        }
                    } catch (Exception ex) {
                    }

                    // Clearing the slot releases the player reference before head moves on.
                    this.players[this.head] = null;
                    this.actions[this.head] = 0;
                    this.head = ((this.head + 1) % 10);
                    this.count -= 1;
                }
            }
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }

    final synchronized void enqueue(Player player, int action) {
        // cancel pending starts of the same player
        for (int i = 0; i < this.count; i++) {
            // Walks only the occupied slots; example: head 8 and count 3 visit 8, 9 and 0.
            int idx = (this.head + i) % 10;
            if ((this.actions[idx] == 2) && (this.players[idx] == player)) {
                // The cancelled slot keeps its place and still counts towards the ten.
                this.actions[idx] = 0;
            }
        }
        // A full ring drops the new request rather than overwrite a pending one.
        if (this.count == 10) {
            return;
        }
        // The slot after the last pending one; head 8 and count 3 give tail 1.
        int tail = (this.head + this.count) % 10;
        this.players[tail] = player;
        this.actions[tail] = action;
        this.count += 1;
    }
}
