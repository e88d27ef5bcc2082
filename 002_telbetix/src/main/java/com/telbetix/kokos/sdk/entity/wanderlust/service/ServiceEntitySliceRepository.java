/*
 * Maps the repository operations onto FUNs of the service named by the slice's data source. Reads
 * go through execute, or a direct FND.ALL call, and slices turns the returned rows into slices;
 * writes serialise the slice's OAVs with oavs. Each call except FND.ALL carries the entity's T and
 * P, which TelbetixDataObj derives from the entity class. The field of each OAV's
 * ServiceEntityOavMappingDefinition is the shared key between row cells on read and OAVS input on
 * write. The repository holds no state, so close has nothing to release.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Slices read and written through FUNs on a Kokos service: FND.ALL 1(;;class), FND.BID, DEL.BID
 * 1(T;P;id), INS.NEW and UPD.BID 1(T;P;id) INPUT(OAVS(field(value) …)). Each row cell named after
 * a mapped field gives that OAV.
 */
public class ServiceEntitySliceRepository extends WanderlustSliceRepository {

    public ServiceEntitySliceRepository() {
        super(ServiceDataSourceDefinition.class);
    }

    @Override
    public EntitySlice findById(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject, Object id) throws Exception {
        // FND.BID is sent with an empty input. The first row wins, extra rows are ignored, and an
        // empty or null table gives null.
        List<EntitySlice> slices = slices(execute(executionContext, sliceDefinition, "FND.BID", id, ""), sliceDefinition, attributesToProject);
        return slices.isEmpty() ? null : slices.getFirst();
    }

    @Override
    public FindResult<EntitySlice> find(ExecutionContext executionContext, EntityQuery queryDefinition, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) throws Exception {
        // Here the class goes in the third slot as 1(;;class) and no T/P is resolved; the whole
        // table returned becomes the result.
        Fun fun = Fun.fromString("F(EXB;%s;FND.ALL) 1(;;%s)".formatted(service(sliceDefinition), sliceDefinition.getEntityClass()));
        return FindResult.of(slices(executionContext.executeFun(fun, TelbetixDataTable.class), sliceDefinition, attributesToProject));
    }

    @Override
    public EntitySlice create(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, EntitySlice object) throws Exception {
        execute(ctx.getExecutionContext(), sliceDefinition, "INS.NEW", object.getOavs().get(sliceDefinition.getKeyOav()), oavs(sliceDefinition, object));
        return object;
    }

    @Override
    public void update(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id, EntitySlice modifications) throws Exception {
        // Only the OAVs present in modifications are sent; one mapped to null is sent as an empty
        // field().
        execute(ctx.getExecutionContext(), sliceDefinition, "UPD.BID", id, oavs(sliceDefinition, modifications));
    }

    @Override
    public void delete(EntityRepositoryContext ctx, WanderlustEntitySliceDefinition sliceDefinition, Object id) throws Exception {
        // An empty input string makes execute drop the INPUT clause, so delete sends only the key.
        execute(ctx.getExecutionContext(), sliceDefinition, "DEL.BID", id, "");
    }

    @Override
    public void close() {
    }

    /**
     * Example: service S, function UPD.BID, T "A", P "B", id 7 and input "NAME(x)" give
     * F(EXB;S;UPD.BID) 1(A;B;7) INPUT(OAVS(NAME(x))); with input "" the INPUT clause is left off.
     */
    private static TelbetixDataTable execute(ExecutionContext executionContext, WanderlustEntitySliceDefinition sliceDefinition, String function, Object id, String input) throws Exception {
        TelbetixDataObj obj = TelbetixDataObj.fromObjectClass(sliceDefinition.getEntityClass());
        Fun fun = Fun.fromString("F(EXB;%s;%s) 1(%s;%s;%s)%s".formatted(service(sliceDefinition), function, obj.getT(), obj.getP(), id,
                input.isEmpty() ? "" : " INPUT(OAVS(" + input + "))"));
        return executionContext.executeFun(fun, TelbetixDataTable.class);
    }

    private static String service(WanderlustEntitySliceDefinition sliceDefinition) {
        // The cast is unchecked: a data source of another class throws ClassCastException.
        return ((ServiceDataSourceDefinition) sliceDefinition.getDataSourceDefinition()).getService();
    }

    private static String field(WanderlustEntitySliceDefinition sliceDefinition, String oav) {
        // slices checks containsKey before calling this, while oavs passes every key of the slice
        // as it stands.
        return ((ServiceEntityOavMappingDefinition) sliceDefinition.getOavs().get(oav).getMapping()).getField();
    }

    private static String oavs(WanderlustEntitySliceDefinition sliceDefinition, EntitySlice slice) {
        // Joins field(value) pairs with single spaces in the map's iteration order, and a null
        // value becomes field(). Example: {name: "Ann", age: null} mapped to NAME and AGE gives
        // "NAME(Ann) AGE()". An empty map gives "", so execute leaves INPUT out.
        return slice.getOavs().entrySet().stream()
                .map(e -> field(sliceDefinition, e.getKey()) + "(" + (e.getValue() == null ? "" : e.getValue()) + ")")
                .collect(Collectors.joining(" "));
    }

    private static List<EntitySlice> slices(TelbetixDataTable table, WanderlustEntitySliceDefinition sliceDefinition, List<String> attributesToProject) {
        List<EntitySlice> slices = new ArrayList<>();
        // A null table is read as no rows, so the caller gets an empty list.
        for (TelbetixDataRow row : table == null ? List.<TelbetixDataRow>of() : table.getRows()) {
            EntitySlice slice = new EntitySlice();
            // Only requested OAVs that the slice definition maps are read; other names are
            // skipped, so a slice built here holds no key outside the definition.
            for (String oav : attributesToProject) {
                if (sliceDefinition.getOavs().containsKey(oav)) {
                    TelbetixDataCell cell = row.getCells().get(field(sliceDefinition, oav));
                    // A missing cell and a value that converts to null are treated alike.
                    // EntityUtils.toValue parses string cells by the OAV's data type: " 42 " for
                    // an INTEGER OAV becomes 42, and non-numeric text throws NumberFormatException
                    // out of the read.
                    Object value = cell == null ? null : EntityUtils.toValue(sliceDefinition.getOavs().get(oav).getEntityOavDefinition(), cell.getValue());
                    if (value == null) {
                        // A null OAV is both listed in getNullOavs and stored with a null value,
                        // so it stays apart from OAVs that were not projected.
                        slice.getNullOavs().add(oav);
                    }
                    slice.getOavs().put(oav, value);
                }
            }
            slices.add(slice);
        }
        return slices;
    }
}
