/*
 * Holds the three paging values and serialises them with Gson into the request body. Nothing
 * checks them, so CurrentPage and PageSize are sent exactly as set, and as 0 if never set.
 */
package qa.isc.ISCDispatcher.models;

import com.google.gson.Gson;

/**
 * Paging filter for the job list request. Field names are the JSON keys.
 */
public class FilterModel {
    public String toJson() {
        return new Gson().toJson(this);
    }

    int EmployeeId, CurrentPage, PageSize;

    public int getEmployeeId() {
        return EmployeeId;
    }

    public void setEmployeeId(int employeeId) {
        EmployeeId = employeeId;
    }

    public int getCurrentPage() {
        return CurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        CurrentPage = currentPage;
    }

    public int getPageSize() {
        return PageSize;
    }

    public void setPageSize(int pageSize) {
        PageSize = pageSize;
    }
}
