/*
 * Groups integer codes as enums: server reply status, user presence, taxi state and trip state.
 * Each constant carries its number, which GetID returns. The class also holds two intent action
 * strings for starting and stopping foreground mode.
 */
package assist.taxiguardian.android.utils;

public class Constants {
    /**
     * ServerStatus numbers start at 0, while the other enums start at 1, so an id of 0 matches
     * only ServerStatus.OK.
     */
    public enum ServerStatus {
        OK(0),
        ValidationError(1),
        GeneralError(2),
        SessionExpired(3),
        SessionAlive(4);
        private int id;

        private ServerStatus(int val) {
            this.id = val;
        }

        public int GetID() {
            return id;
        }
    }

    public enum UserStatus {
        ONLINE(1),
        OFFLINE(2);
        private int id;

        private UserStatus(int val) {
            this.id = val;
        }

        public int GetID() {
            return id;
        }
    }

    public enum TaxiState {
        LIBRE(1),
        OCUPADO(2),
        ENCAMINO(3),
        NODIPONIBLE(4),
        SINCONEXION(5);
        private int id;

        private TaxiState(int val) {
            this.id = val;
        }

        public int GetID() {
            return id;
        }
    }

    /**
     * TripState ids run from 1 to 8 in declaration order, and there is no lookup from a number
     * back to a constant.
     */
    public enum TripState {
        PENDING(1),
        HOLDING(2),
        INPROGRESS(3),
        FINISHED(4),
        CANCEL(5),
        SYSTEMFINISHED(6),
        UNAVAILABLETAXI(7),
        TOEXTERNAL(8);

        private int id;

        private TripState(int val) {
            this.id = val;
        }

        public int GetID() {
            return id;
        }
    }

    public static String STARTFOREGROUND_ACTION = "assist.taxiguardian.android.action.startforeground";
    public static String STOPFOREGROUND_ACTION = "assist.taxiguardian.android.action.stopforeground";


}
