/*
 * Declares no methods; ChannelDaoImpl implements it and defines every query itself.
 */
package app.db.dao;

public interface ChannelDao {
}
