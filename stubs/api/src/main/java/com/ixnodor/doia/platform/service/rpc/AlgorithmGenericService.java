// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.service.rpc;

import com.ixnodor.doia.platform.model.PageRequest;
import com.ixnodor.doia.platform.model.PageResult;
import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGeneric;
import com.ixnodor.doia.platform.model.vo.AlgorithmGenericQueryParam;

public interface AlgorithmGenericService {
    PageResult<AlgorithmGeneric> listAlgorithmGenerics(String accountId, PageRequest<AlgorithmGenericQueryParam> pageRequest);
}
