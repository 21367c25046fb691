// Stand-in for the platform class kd.bos.form.operate.FormOperate: an operation of a form, with its key and option variables.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private String operateKey;
    private OperateOption option = OperateOption.create();

    public FormOperate() {
    }

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
