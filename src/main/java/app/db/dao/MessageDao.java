/*
 * Declares no methods; MessageDaoImpl implements it and defines its own queries.
 */
package app.db.dao;

public interface MessageDao {
}
