package app.message;

import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.ServiceResult;

/**
 * Every mutating call reports failure and does nothing else.
 */
public class StubMessageService extends IMessagingService.Stub {

    /**
     * Sets result code 3 when a result object is given; a null result is ignored.
     */
    private static void fail(ServiceResult result) {
        if (result != null) {
            result.setResultCode(3);
        }
    }

    @Override
    public void applyFilter(long filterId, MessageFilter filter, int action, ServiceResult result) {
        fail(result);
    }

    @Override
    public void restoreMessage(long itemId, String accountEmail, ServiceResult result) {
        fail(result);
    }

    /**
     * Indicates the server version.
     */
    @Override
    public int getVersion() {
        return 1;
    }
}
