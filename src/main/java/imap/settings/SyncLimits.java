package imap.settings;

public class SyncLimits {
    
    // Maps a sync window filter value to the number of days to sync.
    public static int daysForFilter(int filter) {
        // Any filter not listed below, including 0 and 4, gives 14 days.
        int daysToSync = 14;
        
        switch(filter) {
            case 1: daysToSync = 1; break;
            case 2: daysToSync = 3; break;
            case 3: daysToSync = 7; break;
            case 5: daysToSync = 30; break;
            case 6: daysToSync = 90; break;
            case 7: daysToSync = 180; break;
            case 8: daysToSync = 3650; break;
        }
        
        return daysToSync;
    }
   
    // Maps a message limit setting to the number of messages to sync.
    public static int countForLimit(int filter) {
        // Only 10, 50 and 100 map to themselves. 8 gives 10000, and every other value, including
        // 20, gives 20.
        int count = 20;
        switch(filter) {
            case 10: {
                count = 10;
                break;
            }
            case 50: {
                count = 50;   
                break;
            }
            case 100: {
                count = 100;
                break;
            }
            case 8: {
                count = 10000;
                break;
            }
        }
        return count;
    }
    
}
