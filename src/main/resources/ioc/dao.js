var ioc = {
	dataSource : {
		type : "org.nutz.dao.impl.SimpleDataSource",
		fields : {
			jdbcUrl : "jdbc:mariadb://localhost:3306/train_sign_up",
			username : "train_sign_up",
			password : "train_sign_up"
		}
	},
	dao : {
		type : "org.nutz.dao.impl.NutDao",
		args : [ { refer : "dataSource" } ]
	}
};
