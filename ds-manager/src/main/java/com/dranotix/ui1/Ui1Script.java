package com.dranotix.ui1;

/**
 * The script the ui1 tags share (written once per page by {@link Ui1TagSupport#ensureScript()}).
 * It depends on nothing else; where a page defines post(command, arguments) (the screens' form
 * submission) the tables use it, else they submit the enclosing form.
 */
final class Ui1Script {

    private Ui1Script() {
    }

    static final String SCRIPT = "<script type=\"text/javascript\">\n"
            + "function ui1Submit(el){if(typeof post=='function'){post('','');return;}var f=el;while(f&&f.tagName!='FORM'){f=f.parentNode;}if(f){f.submit();}}\n"
            + "function ui1SelectTab(tab){var p=tab.parentNode;var tabs=[];for(var i=0;i<p.childNodes.length;i++){var c=p.childNodes[i];if(c.className&&(' '+c.className+' ').indexOf(' ui1_tab ')>=0){tabs.push(c);}}\n"
            + " var index=tabs.indexOf(tab);for(var j=0;j<tabs.length;j++){tabs[j].className=tabs[j].className.replace(/ ?ui1_tab_selected/g,'')+(j==index?' ui1_tab_selected':'');}\n"
            + " var group=p.getAttribute('data-tabgroup');var sections=document.querySelectorAll('.ui1_tab_content'+(group?'[data-tabgroup=\"'+group+'\"]':''));\n"
            + " for(var k=0;k<sections.length;k++){sections[k].style.display=(k==index?'':'none');}}\n"
            + "function ui1ToggleBox(id){var c=document.getElementById(id+'_content');var open=c.style.display=='none';c.style.display=open?'':'none';\n"
            + " var h=document.getElementById(id+'_header');if(h){h.className=h.className.replace(/ ?ui1_infobox_(open|closed)/g,'')+(open?' ui1_infobox_open':' ui1_infobox_closed');}return open;}\n"
            + "function ui1HideContextMenus(){var m=document.querySelectorAll('.ui1_context_menu');for(var i=0;i<m.length;i++){m[i].style.display='none';}}\n"
            + "function ui1ShowContextMenu(id,x,y){ui1HideContextMenus();var m=document.getElementById(id);if(!m){return false;}m.style.position='absolute';m.style.left=x+'px';m.style.top=y+'px';m.style.display='';return false;}\n"
            + "function ui1ShowSubContextMenu(item,id){var m=document.getElementById(id);if(!m){return;}var r=item.getBoundingClientRect();m.style.position='absolute';\n"
            + " m.style.left=(r.right+window.pageXOffset)+'px';m.style.top=(r.top+window.pageYOffset)+'px';m.style.display='';}\n"
            + "document.addEventListener('click',function(e){if(!e.target.closest||!e.target.closest('.ui1_context_menu_item_parent')){ui1HideContextMenus();}});\n"
            + "function ui1TreeToggle(treeId,nodeId){var c=document.getElementById(treeId+'_'+nodeId+'_children');if(!c){return;}var open=c.style.display=='none';c.style.display=open?'':'none';\n"
            + " var t=document.getElementById(treeId+'_'+nodeId+'_toggle');if(t){t.innerHTML=open?'&#9662;':'&#9656;';}}\n"
            + "function ui1TreeSelect(treeId,nodeId,showSelected){var s=document.getElementById(treeId+'_selected');if(s){var old=s.value;\n"
            + " if(showSelected&&old){var o=document.getElementById(treeId+'_'+old+'_text');if(o){o.className=o.className.replace(/ ?ui1_tree_selected/g,'');}}s.value=nodeId;}\n"
            + " if(showSelected){var n=document.getElementById(treeId+'_'+nodeId+'_text');if(n){n.className+=' ui1_tree_selected';}}}\n"
            + "function ui1TableSort(tableId,column,asc){document.getElementById(tableId+'_sortColumnName').value=column;document.getElementById(tableId+'_sortAsc').value=asc?'true':'false';\n"
            + " ui1Submit(document.getElementById(tableId+'_sortColumnName'));}\n"
            + "function ui1TableGroup(tableId,column){document.getElementById(tableId+'_groupByColumnName').value=column;ui1Submit(document.getElementById(tableId+'_groupByColumnName'));}\n"
            + "function ui1TableToggleGroup(tableId,index){var rows=document.querySelectorAll('#'+tableId+' tr[data-group=\"'+index+'\"]');for(var i=0;i<rows.length;i++){rows[i].style.display=rows[i].style.display=='none'?'':'none';}}\n"
            + "function ui1TableSelectRow(tableId,row,multi){var t=document.getElementById(tableId);if(!multi){var s=t.querySelectorAll('tr.ui1_row_selected');for(var i=0;i<s.length;i++){s[i].className=s[i].className.replace(/ ?ui1_row_selected/g,'');}}\n"
            + " if((' '+row.className+' ').indexOf(' ui1_row_selected ')>=0){row.className=row.className.replace(/ ?ui1_row_selected/g,'');}else{row.className+=' ui1_row_selected';}\n"
            + " var ids=[];var sel=t.querySelectorAll('tr.ui1_row_selected');for(var j=0;j<sel.length;j++){ids.push(sel[j].getAttribute('data-id'));}var h=document.getElementById(tableId+'_selected');if(h){h.value=ids.join(',');}}\n"
            + "</script>\n";
}
