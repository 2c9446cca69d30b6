/*
 * Mirrors a server reply envelope: a success flag, message texts, one payload in Object or several
 * in List, and paging totals. Its Object field has the same name as the "Object" member that the
 * other models' fromJson methods read.
 */
package qa.isc.ISCDispatcher.models;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class ResponseModel {

    String Response, Message;
    /**
     * Object and List are untyped, so callers must cast or convert their contents themselves.
     */
    Object Object;
    ArrayList List;
    boolean Success;
    /**
     * Both paging counts stay 0 until set.
     */
    int TotalRecords, TotalPages;



    public int getTotalRecords() {
        return TotalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        TotalRecords = totalRecords;
    }

    public int getTotalPages() {
        return TotalPages;
    }

    public void setTotalPages(int totalPages) {
        TotalPages = totalPages;
    }

    public String getResponse() {
        return Response;
    }

    public void setResponse(String response) {
        Response = response;
    }

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }

    public Object getObject() {
        return Object;
    }

    public void setObject(Object object) {
        Object = object;
    }

    public ArrayList getList() {
        return List;
    }

    public void setList(ArrayList list) {
        List = list;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

}
