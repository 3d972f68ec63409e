package gov.df.fap.service.util.paramanage;

import gov.df.fap.api.util.paramanage.IParaManage;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's parameter management service (bean "sys.paraManBO"), not rebuilt:
 * the code injects it and calls none of its operations; the platform parameters themselves are
 * the rows of sys_userpara (SessionUtil.getParaMap).
 */
@Service("sys.paraManBO")
public class ParaManBO implements IParaManage {
}
