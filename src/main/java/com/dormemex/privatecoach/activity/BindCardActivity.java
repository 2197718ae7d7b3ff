/*
 * Lets a coach bind a bank card, or shows the card already bound. onCreate reads the saved
 * "is_bind_card" flag. If it is set, initShow displays the saved card number with a button that
 * closes the page. Otherwise initUi shows the entry form and requests the bank list with a GET;
 * doResponse turns that list into spinner entries, and the spinner's listener keeps BANKTYPE equal
 * to the chosen bank's display text. The submit button checks the input, then addNewCard POSTs
 * four fields; a reply of "1" counts as success and closes the page.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ Description 绑定银行卡
 */
public class BindCardActivity extends SuperActivity{

    private EditText etc_cardNum;
    private EditText etc_cardName;
    private Spinner spinner_BandName;
    private ArrayAdapter adapter_BankName;
    private List<HashMap<String, String>> bankName_lists;  // 银行名称
    /**
     * Holds the "ps" display text of the selected spinner entry, not its id. Submit is blocked
     * while it still equals this prompt, so the literal must match the prompt used in onClick and
     * in the placeholder entry built in doResponse.
     */
    private String BANKTYPE = "请选择开户行";   // 银行类型，未选（或银行列表未取到）时为提示语

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 说明已经绑定过了
        if (SPUtils.readBoolean(this, "is_bind_card")) {
            initShow();
            return;
        }
        initUi();
    }

    /**
     * onCreate 函数------>初始化页面
     * 如果已经绑定了银行卡就执行这个方法
     */
    private void initShow() {
        setContentView(R.layout.activity_bindcard_havebindcard);
        initBackButton();
        initTitle("已经绑定");
        TextView tv_haveBind = (TextView) findViewById(R.id.tv_bindCard_showHavebind);
        tv_haveBind.setText("卡号：" + SPUtils.readString(this,"bank_card_num"));
        Button btn_complete = (Button) findViewById(R.id.btn_bindCard_complete);
        btn_complete.setOnClickListener(this);
    }

    /**
     * onCreate 函数------>初始化页面
     * 没绑定避执行这个方法
     */
    private void initUi(){
        setContentView(R.layout.activity_bindcard_addnewcard);
        initBackButton();
        initTitle("绑定银行卡");
        Button btn_addCard = (Button) findViewById(R.id.btn_bindCard_submitCardInfo);
        btn_addCard.setOnClickListener(this);
        etc_cardNum = (EditText) findViewById(R.id.edit_bindCard_CardNumber);
        etc_cardName = (EditText) findViewById(R.id.edit_bindCard_cardName);
        spinner_BandName = (Spinner) findViewById(R.id.spinner_bindBankCard_showBankName);
        // 获取银行列表
        getBankName();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_bindCard_submitCardInfo:    //  提交绑定卡信息
                // Stays true until the bank list has loaded and a real bank is picked, because
                // position 0 of the spinner holds this same prompt text.
                if ("请选择开户行".equals(BANKTYPE)){
                    showToast("请选择开户行");
                    return;
                }
                // Passes when the trimmed card number has at least 16 characters and the trimmed
                // name has at most 20. For example, a 19-digit number with a 3-character name
                // passes, but a 15-digit number falls to the else branch. An empty name also
                // passes this test (0 < 21), which is why it is checked again below.
                if (etc_cardNum.getText().toString().trim().length()>15 &&
                        etc_cardName.getText().toString().trim().length()<21){

                    if (etc_cardName.getText().toString().trim().length()<=0){
                        showToast("请输入持卡人姓名");
                        return;
                    }

                    addNewCard();
                }else {
                    // The else branch covers both a short card number and a name of 21 or more
                    // characters. Only an empty number gets its own message; every other case, an
                    // overlong name included, shows the generic format message.
                    if (etc_cardNum.getText().toString().trim().length()<=0){
                        showToast("请输入银行卡号");
                        return;
                    }
                    showToast("银行卡格式不正确");
                }

                break;
            case R.id.btn_bindCard_complete:  //  添加完成绑定卡信息
                finish();
                break;
        }
    }

    @Override
    public void doResponse(byte tag, String result) {
        super.doResponse(tag, result);
        // Runs for every reply, including the bank-list reply, which opens no dialog.
        AppTools.CancelProgressDialog();
        switch (tag) {
            case RequestCommand.ADDNEWCARD:  // 提交绑定卡信息

                try {
                    // The server signals success only with the exact string "1"; any other body is
                    // treated as failure.
                    if ("1".equals(result)) {
                        showToast("绑定成功！");
                        finish();
                    } else {
                        showToast("绑定失败！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case RequestCommand.GETBANKNAME:
                // 获取银行名称
                try {
                    // Index 0 is a placeholder, so spinner position p maps to bankName_lists index
                    // p and to JSON element p-1. The list is rebuilt from scratch on each reply.
                    bankName_lists = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> map1 = new HashMap<>();
                    map1.put("id", "0");
                    map1.put("value", "0");
                    map1.put("ps", "请选择开户行");
                    bankName_lists.add(map1);
                    // If parsing fails, the exception is caught and the spinner is never bound.
                    // BANKTYPE then keeps the prompt and submit stays blocked.
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", jsonObject.getString("id"));
                        map.put("value", jsonObject.getString("value"));
                        map.put("ps", jsonObject.getString("ps"));
                        bankName_lists.add(map);
                    }
                    BankNameSpinnerDataBind();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void doError(byte tag, String err) {
        super.doError(tag, err);
        AppTools.CancelProgressDialog();
    }

    /**
     * 提交绑定用户银行卡信息
     */
    private void addNewCard() {
        AppTools.ShowProgressDialog(this, "提示", "正在读取信息!");
        OkHttpClientManager.Param[] param = new OkHttpClientManager.Param[4];
        param[0] = new OkHttpClientManager.Param("privatecoachid", SPUtils.readString(this, "coachID"));
        param[1] = new OkHttpClientManager.Param("name", etc_cardName.getText().toString().trim());
        // Sends the bank's display text rather than its "id" or "value".
        param[2] = new OkHttpClientManager.Param("bank_of_deposit", BANKTYPE);
        param[3] = new OkHttpClientManager.Param("bank_number", etc_cardNum.getText().toString().trim());
        // The reply comes back through doResponse under the ADDNEWCARD tag.
        netThread = new WebServicesThread(RequestCommand.ADDNEWCARD,
                RequestMethodName.ADDNEWCARD, param, this, RequestCommand.typePost);
    }

    /**
     * 获取银行卡名称
     */
    private void getBankName() {
        OkHttpClientManager.Param[] param = new OkHttpClientManager.Param[0];
        netThread = new WebServicesThread(RequestCommand.GETBANKNAME,
                RequestMethodName.GETBANKNAME, param, this, RequestCommand.typeGet);
    }

    /**
     * spinner数据绑定
     */
    private void BankNameSpinnerDataBind() {
        List<String> list = new ArrayList<String>();
        // Keeps the same order as bankName_lists so spinner positions index straight into it.
        for (HashMap<String, String> map : bankName_lists) {
            list.add(map.get("ps"));
        }
        adapter_BankName = new ArrayAdapter<String>(this, R.layout.item_arrayadapter, list);
        adapter_BankName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_BandName.setAdapter(adapter_BankName);
        spinner_BandName.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing position 0 puts the prompt back into BANKTYPE, which blocks submit
                // again.
                BANKTYPE = bankName_lists.get(position).get("ps");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                BANKTYPE = bankName_lists.get(0).get("ps");
            }
        });
    }
}
