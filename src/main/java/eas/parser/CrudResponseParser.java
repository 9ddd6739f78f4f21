/*
 * Reads a WBXML reply to a single create, delete or update request into a CrudResult. parseCrud
 * sets the operation from the root tag first, then forwards the collection id, item id, sync key
 * and status, and finally calls applyResult. That order matters because the status mapping depends
 * on the operation.
 */
package eas.parser;

import com.garrobex.wbxml.WbxmlParser;

import java.io.InputStream;

import lombok.SneakyThrows;

public class CrudResponseParser extends WbxmlParser {

    /**
     * Receives every parsed value; parseCrud ends by calling its applyResult.
     */
    private final CrudResult handler;

    public CrudResponseParser(InputStream in, CrudResult handler) {
        super(in);

        this.handler = handler;
    }

    /**
     * SneakyThrows lets the checked WbxmlFormatException leave this method without being declared.
     */
    @SneakyThrows
    public void parseCrud() {

        CrudResult.CrudOperation operation;
        final int mainTag = findTag(0);

        // Any other root tag makes the whole reply rejected before the handler is touched.
        if (mainTag == 467) {
            operation = CrudResult.CrudOperation.CRUD_CREATE;
        }
        else if (mainTag == 468) {
            operation = CrudResult.CrudOperation.CRUD_DELETE;
        }
        else if (mainTag == 469) {
            operation = CrudResult.CrudOperation.CRUD_UPDATE;
        }
        else {
            throw new WbxmlFormatException(this);
        }

        // Must run before applyResult, because toErrorCode maps status 3 differently for create.
        handler.setOperation(operation);

        // 3 marks the end of the document
        while (findTag(0) != 3) {
            switch (currentTag) {
                case 457: {
                    final String collectionId = getText();
                    handler.setCollectionId(collectionId);
                }
                break;

                case 456: {
                    final String serverId = getText();
                    handler.setItemId(serverId);
                }
                break;

                case 466: {
                    final String syncKey = getText();
                    handler.setSyncKey(syncKey);
                }
                break;

                case 460: {
                    final int errorCode = getInt();
                    handler.setErrorCode(errorCode);
                }
                break;

                // Unrecognized children are skipped as whole elements, so their nested tags never
                // reach this switch.
                default: {
                    skip();
                }
            }
        }

        // Writes the mapped status into the shared SyncResult2 once the whole reply has been read.
        handler.applyResult();
    }
}
