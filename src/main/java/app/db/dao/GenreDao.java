/*
 * Declares no methods; GenreDaoImpl implements it and defines its own query.
 */
package app.db.dao;

public interface GenreDao {
}
