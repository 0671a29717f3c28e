/*
 * Empty base class with no members, extended by BookSearchApi.
 */
package app.rx.callbacks;

public class ApiBase {
}
