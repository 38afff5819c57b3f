package com.dranotix.persistence1;

import java.sql.SQLException;

public class TemporaryObjectFactory implements IPersistentObjectFactory<TemporaryObject> {
	private TemporaryTable temporaryTable;

	public TemporaryObjectFactory(TemporaryTable temporaryTable) {
		this.temporaryTable = temporaryTable;
	}

	@Override
	public TemporaryObject newInstance() throws SQLException {
		return temporaryTable.getTemporaryObject();
	}

}
