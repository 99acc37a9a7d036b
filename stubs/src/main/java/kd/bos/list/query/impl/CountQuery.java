// Host stand-in: CountQuery, counts the rows a list's query builder finds.
package kd.bos.list.query.impl;

import host.Query;
import kd.bos.entity.list.QueryBuilder;

public class CountQuery {

    public static int getCount(QueryBuilder queryBuilder) {
        return Query.find(queryBuilder.getEntityName(), queryBuilder.getFilters()).size();
    }
}
