package com.amazon.mp3.store.metadata.provider;

/** 
 * Common interface for classes responsible for 'client-side lazy loading' of various 
 * lists. Client-side lazy loading means that a client accesses pages of 
 * results via getPage(int), as opposed to server-side lazy loading where a client constructs
 * a list and a new list is returned by the serverside if for example another page is 
 * needed.
 */
public interface ListProvider<T> {
    /**
     * @return the total number of results to be returned
     */
    int getTotalResultsCount();

    /**
     * @return the total number of pages available
     */
    int getPageCount();

    /**
     * @return the number of results returned in a page 
     */
    int getResultsPerPage();
    
    /**
     * @param page the page 
     * @return the list of results at the appropriate page
     */
    T getPage(int page);
}
