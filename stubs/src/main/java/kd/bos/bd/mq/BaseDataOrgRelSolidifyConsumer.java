// Host stand-in: BaseDataOrgRelSolidifyConsumer, the backlog of org-relation solidify messages:
// store rows of "bd_relsolidifymsg" (the base-data entity number "entity" and the using org
// "useorg"). Consuming an entity's messages for an org removes them; it fails for the entities the
// host setting "solidifyfailed" lists.
package kd.bos.bd.mq;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Host;
import host.Query;
import host.Store;
import kd.bos.bd.pojo.ConsumeTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class BaseDataOrgRelSolidifyConsumer {
    private static final String MESSAGE = "bd_relsolidifymsg";

    /** The entities of the messages and, for each, the orgs they are for. */
    public Map<String, Set<Long>> getSolidifyMessage(Object[] messageIds) {
        Map<String, Set<Long>> messages = new LinkedHashMap<>();
        for (DynamicObject row : Query.find(MESSAGE, new QFilter[] {new QFilter("id", "in", Arrays.asList(messageIds))})) {
            messages.computeIfAbsent(row.getString("entity"), k -> new LinkedHashSet<>()).add(row.getLong("useorg"));
        }
        return messages;
    }

    public void consume(String entity, Long orgId, Date opTime, String solidifyObj, ConsumeTypeEnum type) {
        if (Host.listed("solidifyfailed", entity)) {
            throw new KDBizException("solidify of " + entity + " failed");
        }
        QFilter[] filters = {new QFilter("entity", "=", entity), new QFilter("useorg", "=", orgId)};
        for (DynamicObject row : Query.find(MESSAGE, filters)) {
            Store.remove(MESSAGE, row.getPkValue());
        }
    }
}
